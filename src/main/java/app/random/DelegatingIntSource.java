/*
 * Forwards each nextInt call to the shared SECURE source when called.
 */
package app.random;

import java.io.Serializable;

public final class DelegatingIntSource extends IntSource implements Serializable {
    @Override
    public final int nextInt() {
        return IntSource.SECURE.nextInt();
    }
}
