/*
 * STAND-IN, not product code: placeholder, finished by its issue.
 */
package standin;

class Publisher
{
    static void publish(String[] a_args) throws Exception
    {
        throw new UnsupportedOperationException();
    }
}
