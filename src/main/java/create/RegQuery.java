package create;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Date;

/**
 * 
 *         Fechas del sistema segun el sistema de archivos, no segun el reloj de la JVM.
 */

public class RegQuery
{
        /**
         * @return [0] ultima modificacion del directorio temporal del sistema, [1] su creacion
         */
        public static Date[] getSysdir() throws IOException
        {
                // Both dates come from the attributes of java.io.tmpdir. Where the file system
                // keeps no creation time, [1] may hold an implementation default, such as the
                // last-modified time.
                BasicFileAttributes atributos = Files.readAttributes( Paths.get( System.getProperty("java.io.tmpdir") ), BasicFileAttributes.class );
                Date fech[] = new Date[2];
                fech[0] = new Date( atributos.lastModifiedTime().toMillis() );
                fech[1] = new Date( atributos.creationTime().toMillis() );
                return fech;
        }
}
