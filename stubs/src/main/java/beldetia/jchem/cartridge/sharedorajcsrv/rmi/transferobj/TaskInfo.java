/*
 * Stand-in for the JChem cartridge (Oracle server side), which is not available here:
 * a task the cartridge runs for a database session.
 */
package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj;

public final class TaskInfo {

    public final long id;
    public final String jccSessionId;
    public final String userAssignedOpId;

    public TaskInfo(long id, String jccSessionId, String userAssignedOpId) {
        this.id = id;
        this.jccSessionId = jccSessionId;
        this.userAssignedOpId = userAssignedOpId;
    }
}
