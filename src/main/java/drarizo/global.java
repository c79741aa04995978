/*
 * Holds a static exitFlag that the window close handler sets before exiting.
 */
package drarizo;

public class global {
    
    public static boolean exitFlag = false;
    
}
