/*
 * Stand-in for the SAT signing library (cripfia), which cannot be had: the digest algorithms that a signature uses.
 */
package cripfia;

public enum AlgoritmoDigestion
{
        MD5
}
