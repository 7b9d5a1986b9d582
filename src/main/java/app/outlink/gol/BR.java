/*
 * Holds a single integer constant, _all, with value 0.
 */
package app.outlink.gol;

public class BR
{
    public static final int _all = 0;
}
