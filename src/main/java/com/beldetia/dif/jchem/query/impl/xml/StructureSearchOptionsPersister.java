/*
 * Stores a StructureSearchOptions as one option child element per entry of its toList. Reading
 * passes each element's text to setOptions on a new object, whose search type comes from the
 * enclosing DFOperator in the persister context. A missing operator makes reading fail with an
 * IOException.
 */
package com.beldetia.dif.jchem.query.impl.xml;

import com.beldetia.dif.jchem.query.api.StructureSearchOptions;
import com.im.commons.db.util.DBUtils;
import com.im.df.api.chem.ChemUtils;
import com.im.df.api.dml.DFOperator;
import com.im.df.api.util.xml.BasicPersister;
import com.im.df.api.util.xml.XMLUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

public class StructureSearchOptionsPersister extends BasicPersister<StructureSearchOptions> {

	private static final String OPTION_TAG = "option";

	@Override
	protected Object readElement(Object prototype) throws IOException {
		DFOperator parentOperator = this.getContext().lookup(DFOperator.class);
		if (parentOperator == null) {
			throw new IOException("Missing parent operator");
		}
		final int searchOptsType = ChemUtils.genSearchType(parentOperator);
		final StructureSearchOptions opts = new StructureSearchOptions(searchOptsType);
		List<Element> children = XMLUtils.getChildren(getStorage(), OPTION_TAG);
		for (Element e : children) {
			if (OPTION_TAG.equals(e.getTagName())) {
				opts.setOptions(e.getTextContent());
			}
		}
		return opts;
	}

	@Override
	protected void writeElement() throws IOException {
		List<String> options = getBean().toList();
		for (String opt : options) {
			pushElement(OPTION_TAG);
			// Uses the same text form as the JChem persister: "sep=", a separator computed for
			// this option only, a space, then the option.
			String sep = DBUtils.findStringNotPresent(Collections.singletonList(opt));
			getStorage().setTextContent("sep=" + sep + " " + opt);
			popElement();
		}
	}
}
