/*
 * Exception listener that turns reported errors into thrown ones: each exception is rethrown as an
 * UndeclaredThrowableException, and is wrapped unless it already is one.
 */
package unnamed;

import java.beans.ExceptionListener;
import java.lang.reflect.UndeclaredThrowableException;

final class ExceptionRethrower implements ExceptionListener
{
    @Override
    public final void exceptionThrown (Exception e)
    {
        throw (e instanceof UndeclaredThrowableException ?
               (UndeclaredThrowableException)e :
               new UndeclaredThrowableException (e));
    }
}
