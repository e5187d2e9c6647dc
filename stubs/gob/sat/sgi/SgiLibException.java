/*
 * Stand-in for the SAT signing library (gob.sat.sgi), which cannot be had: the error of a certificate or signature that cannot be used.
 */
package gob.sat.sgi;

public class SgiLibException extends Exception
{
        public SgiLibException( String mensaje, Throwable causa )
        {
                super( mensaje, causa );
        }
}
