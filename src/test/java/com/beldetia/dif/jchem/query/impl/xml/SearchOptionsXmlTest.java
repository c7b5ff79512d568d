/*
 * Checks the XML persisters for structure search options. roundTrip writes the options into a DOM,
 * turns the DOM into text, parses that text and reads the options back, so each value must survive
 * the written form. The first test round-trips the extended options, including the relevance
 * order. The second test round-trips every JChem option and reads an element built in the stored
 * IJC option layout. It also checks that reading fails when the lookup holds no operator.
 */
package com.beldetia.dif.jchem.query.impl.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import beldetia.sss.search.JChemSearchOptions;

import com.beldetia.dif.jchem.query.api.StructureSearchOptions;
import com.im.df.api.dml.Operators;
import com.im.df.api.util.xml.BasicPersister;
import com.im.df.api.util.xml.XMLUtils;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;
import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/** Structure search options saved as XML and read back. */
class SearchOptionsXmlTest {

    /**
     * A lookup holding only the structure similarity operator, passed as the context to both write
     * and read.
     */
    private static final Lookup SIMILARITY = Lookups.singleton(Operators.STRUCTURE_SIMILARITY);

    /** Writes the options under an element of the name, as XML text, and reads them back from that text. */
    private static <T> Object roundTrip(BasicPersister<T> persister, T options, String elementName) throws Exception {
        // The root element named "query" is what the options element is written under, and where
        // read looks for it.
        Document doc = XMLUtils.createDocumentBuilderFactoryInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement("query");
        doc.appendChild(root);
        persister.write(options, root, new QName(elementName), SIMILARITY);
        StringWriter xml = new StringWriter();
        // The default transformer serializes the DOM to text. Parsing that text again makes
        // characters that need escaping, such as those in the ChemTerms filter, go through a real
        // write and read.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(xml));
        Document read = XMLUtils.createDocumentBuilderFactoryInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml.toString())));
        // Reads back the first child of the root that has the given element name.
        return persister.read(XMLUtils.getChildren(read.getDocumentElement(), elementName).get(0), null, SIMILARITY);
    }

    @Test
    void structureSearchOptionsComeBackEqual() throws Exception {
        StructureSearchOptions options = new StructureSearchOptions(JChemSearchOptions.SIMILARITY);
        options.setDissimilarityMetric("tversky;0.7;0.3");
        options.setDissimilarityThreshold(0.3F);
        options.setMaxResultCount(10);
        options.setRelevance(StructureSearchOptions.RelevanceOrder.DESC);
        StructureSearchOptions read = (StructureSearchOptions) roundTrip(new StructureSearchOptionsPersister(), options,
                "structure-search-options");
        // The textual forms are compared so that every option is checked at once.
        assertEquals(options.toString(), read.toString());
        assertEquals(StructureSearchOptions.RelevanceOrder.DESC, read.getRelevance());
    }

    /** Every option, one holding blanks and separators, round trips; the stored IJC layout is read; no operator, no options. */
    @Test
    void eachOptionAndTheStoredLayout() throws Exception {
        JChemSearchOptions all = new JChemSearchOptions(JChemSearchOptions.SIMILARITY);
        all.setReturnsNonHits(true);
        all.setMaxResultCount(5);
        all.setTotalSearchTimeoutLimitMilliseconds(1000);
        all.setDissimilarityThreshold(0.25F);
        all.setDissimilarityMetric("euclidean");
        // The filter contains blanks, !, && and #, to test escaping in the written XML.
        all.setChemTermsFilter("mass() > 100 !&& #x");
        all.setStereoSearchType(2);
        all.setDoubleBondStereoMatchingMode(1);
        all.setChargeMatching(1);
        all.setIsotopeMatching(2);
        all.setRadicalMatching(1);
        all.setValenceMatching(false);
        all.setTautomerSearch(1);
        all.setVagueBondLevel(3);
        // Fourteen setters produce fourteen entries in toList, so every option set above is part
        // of the round trip.
        assertEquals(14, all.toList().size());
        assertEquals(all.toString(), roundTrip(new JChemSearchOptionsPersister(), all, "search-options").toString());

        IJCJChemSearchOptions ijc = new IJCJChemSearchOptions();
        // IJC layout entries are either name:value pairs or bare flags such as returnNonHits and
        // tautomer.
        ijc.setValues(List.of("similarityThreshold:0.8", "charge:e", "stereoOptions:Exact", "doubleBondStereoOptions:M",
                "maxResultCount:7", "returnNonHits", "maxExecutionTime:500", "tautomer", "valence:i", "vagueBond:2",
                "screeningConfig:tanimoto"));
        Document doc = XMLUtils.createDocumentBuilderFactoryInstance().newDocumentBuilder().newDocument();
        Element stored = doc.createElement("jchem-search-options");
        // Each encoded option becomes its own option element under the stored element.
        for (String option : ijc.encodeOptions()) {
            stored.appendChild(doc.createElement("option")).setTextContent(option);
        }
        JChemSearchOptions read = (JChemSearchOptions) new JChemSearchOptionsPersister().read(stored, null, SIMILARITY);
        assertEquals(JChemSearchOptions.SIMILARITY, read.getSearchType());
        // The expected list is sorted by name, and each IJC entry is renamed. The similarity
        // threshold 0.8 becomes a dissimilarity threshold of 1 minus 0.8 in float, 0.19999999.
        // screeningConfig becomes dissimilarityMetric, and maxExecutionTime becomes
        // timeoutMilliseconds. Isotope and radical matching were not given and read as 0.
        assertEquals(List.of("chargeMatching:1", "dissimilarityMetric:tanimoto", "dissimilarityThreshold:0.19999999",
                "doubleBondStereoMatchingMode:1", "isotopeMatching:0", "maxResultCount:7", "radicalMatching:0",
                "returnsNonHits:true", "stereoSearchType:2", "tautomerSearch:1", "timeoutMilliseconds:500",
                "vagueBondLevel:2", "valenceMatching:false"), read.toList());

        // With an empty lookup there is no operator, and the structure search options persister
        // throws IOException.
        assertThrows(IOException.class, () -> new StructureSearchOptionsPersister().read(stored, null, Lookup.EMPTY));
    }
}
