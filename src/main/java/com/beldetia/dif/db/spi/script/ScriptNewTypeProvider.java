package com.beldetia.dif.db.spi.script;

import com.beldetia.dif.db.api.script.ScriptsContainer;
import com.beldetia.dif.db.support.NewTypeProvider;
import com.im.df.api.ddl.DFScript;

/**
 * Marker interface, only for NewTypes in the area of Scripts
 */
public interface ScriptNewTypeProvider extends NewTypeProvider<DFScript, ScriptsContainer> {
}
