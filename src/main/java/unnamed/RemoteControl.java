/*
 * Remote marker interface extending java.rmi.Remote, with no methods of its own.
 */
package unnamed;

import java.rmi.Remote;

public interface RemoteControl extends Remote {

}
