/*
 * Declares getState for objects that can report their current state as a string.
 */
package uk.co.sysatro.picjoker.statistics;

public interface HasState
{
    public String getState();
}
