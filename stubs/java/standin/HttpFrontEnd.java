/*
 * STAND-IN, not product code: placeholder, finished by its issue.
 */
package standin;

import java.io.IOException;

class HttpFrontEnd implements AutoCloseable
{
    HttpFrontEnd(Backend a_backend) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    int getPort()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void close()
    {
    }
}
