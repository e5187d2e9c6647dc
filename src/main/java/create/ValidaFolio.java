/*
 * Decides whether a folio number is covered by the activated key grants for one folio range.
 * Validar first returns true at once for the modules DL, GS, QUIMI and HILT. Otherwise it decrypts
 * each active key row, sums the quantity fields, and requires the total to reach exactly the
 * range's final folio. NoActivo marks every key row of the range 'N'.
 */
package create;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ValidaFolio {
		String cadena;
		String idusuario;
		String rfc;
		String	serie;
		String	folioini;
		String	cantidad;
		String 	sql;
		String 	idfolio;
		String contrallave;
		String nserie;
		long idEntidadEmisor;
		long	idEmpresa;
		long numero;
		/**
		 * Only its declaration sets it to zero, so repeated Validar calls on one object keep
		 * adding to it.
		 */
		long totalfolios;
		long folio;
		ResultSet rs = null;
		ConexionFirebird cnx = new ConexionFirebird();
		
		public ValidaFolio(String idf, long f)
		{
			idfolio = idf;
			folio = f;
		}
		
		/**
		 * Replaces the connection created with the object; call this before Validar to reuse an
		 * open one.
		 */
		public void estableceConexion(ConexionFirebird cx)
		{
			cnx = cx;
		}
		
		public boolean Validar() throws ClassNotFoundException, SQLException, FileNotFoundException, IOException
		{
			Decrypt dc = new Decrypt(idfolio);
			String nemonico = "";
			long finicial = 0;
			long factual = 0;
			long ffinal = 0;
			
			/*los modulos DL, GS, QUIMI y HILT no validan hckeys*/
			sql = "SELECT * FROM CNET_MODULOS " ;
			rs = cnx.consultaBLOB(sql, true);
			// Only the first module row decides the exemption.
			if(rs.next())
			 {
				nemonico = rs.getString("NEMONICO").trim();
			 }
			
			 if (nemonico.equals("DL") || nemonico.equals("GS") || nemonico.equals("QUIMI") || nemonico.equals("HILT"))
			 {
				 return true;
			 }
			
			
			sql = "SELECT * FROM cfd_folios" +
				  " WHERE idfolios = "+idfolio;
			rs = cnx.consulta(sql, true);
			
			// With no folio row, finicial, factual and ffinal stay 0.
			if(rs.next())
			{
				finicial = rs.getLong("folioinicial");
				factual = rs.getLong("folioactual");
				ffinal = rs.getLong("foliofinal");
			}
			
					sql = "SELECT * FROM cfd_HCKEY " +
							 " WHERE idfolios = "+idfolio+
							 " AND estado = 'A' order by fechasolicitud";
					rs = cnx.consulta(sql,true);
					while(rs.next())
					{
						
						contrallave =   rs.getString("ckey");	
						nserie = rs.getString("nserie");
						
						cadena = dc.desencriptar(contrallave, nserie);
						// The decrypted text is fixed-width: 0–5 user, 6–18 RFC, 19–23 series,
						// 24–29 initial folio, 30–32 quantity, so it needs at least 33 characters.
						idusuario =	dc.quitarceros(cadena.substring(0, 6));  
						rfc   	  =		dc.quitarceros(cadena.substring(6, 19));    
						serie	  =		dc.quitarceros(cadena.substring(19, 24));		
						folioini  = 	dc.quitarceros(cadena.substring(24, 30));
						cantidad  =   dc.quitarceros(cadena.substring(30, 33));
						totalfolios += Integer.valueOf(cantidad);
					}
					// Example: finicial 1 and quantities 50 and 50 give 100 + 0 = 100, which
					// passes when ffinal is 100 and folio is at most 100.
					totalfolios += finicial-1;
					if((totalfolios == ffinal) && (folio <= ffinal) && (totalfolios > 0))
					{
						return true;
					}
					return false;
				}
		
		
		/**
		 * Marks every key row of this range 'N', whatever its current state.
		 */
		public void NoActivo() throws SQLException
		{
			sql = "UPDATE cfd_HCKEY SET estado = 'N' " +
				  "WHERE   " +			 	
				  " idfolios = "+idfolio;
			rs = cnx.consulta(sql, true);
		}

}
