/*
 * Entry point that only prints a greeting and uses no other class.
 */
package nl.veltetra.office365connector;

/**
 * Hello world!
 *
 */
public class App 
{
    public static void main( String[] args )
    {
        System.out.println( "Hello World!" );
    }
}
