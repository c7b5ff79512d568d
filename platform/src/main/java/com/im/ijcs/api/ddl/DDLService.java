package com.im.ijcs.api.ddl;

import com.im.commons.progress.DFFeedback;
import com.im.commons.sharing.DFSharing;
import com.im.commons.sharing.SharingPrivilege;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ListInfo;
import com.im.ijcs.api.ddl.dto.PythonScriptInfo;
import com.im.ijcs.api.util.DFUser;

import java.util.List;

/**
 * Runs the DDL of a schema: changes the database and the stored metadata, and tells what changed.
 */
public interface DDLService {

    /** Runs the operations in order, as one unit, and returns the model changes they made. */
    InvocationDescription performOperations(List<OperationDefinition> operations, DFFeedback feedback);

    /** Stores model changes made without operations and returns them as they were stored. */
    InvocationDescription performChanges(InvocationDescription changes, DFFeedback feedback);

    /** The list named by the short form, with its values and extended attributes. */
    ListInfo getFullList(ListInfo list);

    /** The sharing of a user item. */
    DFSharing getCustomItemSharing(String itemId);

    /** The python scripts of the data tree that the user has the privilege for. */
    List<PythonScriptInfo> getPythonScriptsForUser(String dataTreeId, DFUser user, SharingPrivilege privilege);

    /** The user the service works for. */
    String getUserName();

    /** Whether invocations are logged to the schema's logging tables. */
    boolean isLoggingEnabled();
}
