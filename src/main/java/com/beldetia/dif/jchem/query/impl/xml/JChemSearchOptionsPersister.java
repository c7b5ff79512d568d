/*
 * Reads and writes a JChemSearchOptions as a list of option child elements. Reading needs the
 * enclosing DFOperator from the persister context, because the search type comes from it, and
 * fails with an IOException when the operator is missing.
 */
package com.beldetia.dif.jchem.query.impl.xml;

import beldetia.sss.search.JChemSearchOptions;

import com.im.commons.db.util.DBUtils;
import com.im.df.api.chem.ChemUtils;
import com.im.df.api.dml.DFOperator;
import com.im.df.api.util.xml.BasicPersister;
import com.im.df.api.util.xml.XMLUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

public class JChemSearchOptionsPersister extends BasicPersister<JChemSearchOptions> {

	@Override
	protected Object readElement(Object prototype) throws IOException {
		DFOperator parentOperator = this.getContext().lookup(DFOperator.class);
		if (parentOperator == null) {
			throw new IOException("Missing parent perator");
		}
		final int searchOptsType = ChemUtils.genSearchType(parentOperator);
		List<Element> children = XMLUtils.getChildren(getStorage(), "option");
		// An element named jchem-search-options holds option strings in the IJCJChemSearchOptions
		// form and is converted through that class; under any other name, each text goes straight
		// to JChemSearchOptions.setOptions.
		if (this.getQName(null).getLocalPart().equals("jchem-search-options")) {
			IJCJChemSearchOptions opts = new IJCJChemSearchOptions();
			opts.setSearchType(searchOptsType);
			for (Element e : children) {
				if ("option".equals(e.getTagName())) {
					opts.setValue(e.getTextContent());
				}
			}
			return opts.createJChemSearchOptions();
		} else {
			final JChemSearchOptions opts = new JChemSearchOptions(searchOptsType);
			for (Element e : children) {
				if ("option".equals(e.getTagName())) {
					opts.setOptions(e.getTextContent());
				}
			}
			return opts;
		}
	}

	@Override
	protected void writeElement() throws IOException {
		List<String> options = getBean().toList();
		for (String option : options) {
			pushElement("option");
			// Each option is written as "sep=", then a separator computed from this option alone
			// by DBUtils.findStringNotPresent, then a space and the option.
			String sep = DBUtils.findStringNotPresent(Collections.singletonList(option));
			getStorage().setTextContent("sep=" + sep + " " + option);
			popElement();
		}
	}
}
