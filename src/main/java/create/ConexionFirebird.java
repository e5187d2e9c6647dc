package create;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * 
 *         Conexion a la base de datos Firebird, compartida por todos sus usuarios.
 *         Los datos de la conexion se leen del archivo conexion.properties.
 */

public class ConexionFirebird
{
        /**
         * Shared by every instance. Each call to conectarFirebird replaces it with a new
         * connection, and the later connection is the one that consulta and commit use.
         */
        static Connection conexion = null;

        public static void conectarFirebird() throws ClassNotFoundException, SQLException, FileNotFoundException, IOException
        {
                Properties datos = new Properties();
                // The path is relative, so conexion.properties is looked up in the working
                // directory. A missing url, usuario or password key reaches getConnection as null.
                FileInputStream in = new FileInputStream( "conexion.properties" );
                datos.load( in );
                in.close();
                // Loading the Firebird driver class registers it, so that DriverManager can
                // resolve the URL.
                Class.forName( "org.firebirdsql.jdbc.FBDriver" );
                conexion = DriverManager.getConnection( datos.getProperty("url"), datos.getProperty("usuario"), datos.getProperty("password") );
        }

        /**
         * Ejecuta una sentencia; regresa su resultado, o null si no es un SELECT.
         * @param autoCommit auto-commit de la conexion
         */
        public ResultSet consulta( String sql, boolean autoCommit ) throws SQLException
        {
                // The first query connects lazily. Driver and file errors are wrapped so that
                // callers handle only SQLException.
                if (conexion == null) {
                        try {
                                conectarFirebird();
                        } catch (ClassNotFoundException | IOException e) {
                                throw new SQLException( e );
                        }
                }
                // This sets auto-commit on the shared connection, so it also applies to later
                // statements from every user. With false, changes wait for commit().
                conexion.setAutoCommit( autoCommit );
                Statement st = conexion.createStatement();
                // execute is true only when the statement yields a result set. Updates, inserts
                // and deletes return null.
                if (st.execute( sql )) {
                        return st.getResultSet();
                }
                return null;
        }

        public ResultSet consultaBLOB( String sql, boolean autoCommit ) throws SQLException
        {
                return consulta( sql, autoCommit );
        }

        public void commit() throws SQLException
        {
                // Needs a prior consulta or conectarFirebird, because conexion is null until then.
                conexion.commit();
        }
}
