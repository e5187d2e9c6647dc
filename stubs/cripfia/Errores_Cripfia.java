/*
 * Stand-in for the SAT signing library (cripfia), which cannot be had: its error catalogue, of which callers only create one.
 */
package cripfia;

public class Errores_Cripfia
{
}
