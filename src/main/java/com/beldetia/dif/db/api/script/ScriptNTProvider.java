/*
 * Registered in the lookup as a script new-type provider; each call returns a one-element list
 * with a new ScriptNT bound to the given container.
 */
package com.beldetia.dif.db.api.script;

import com.beldetia.dif.db.spi.script.ScriptNewTypeProvider;
import com.im.df.api.ddl.DFScript;
import com.im.df.api.support.DFNewType;

import java.util.Collections;
import java.util.List;

import org.openide.util.lookup.ServiceProvider;

/** Offers scripts of the schema and of data trees. */
@ServiceProvider(service = ScriptNewTypeProvider.class)
public final class ScriptNTProvider implements ScriptNewTypeProvider {

    @Override
    public List<DFNewType<DFScript>> getNewTypes(ScriptsContainer parent) {
        return Collections.<DFNewType<DFScript>>singletonList(new ScriptNT(parent));
    }
}
