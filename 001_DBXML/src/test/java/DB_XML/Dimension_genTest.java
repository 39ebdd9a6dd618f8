package DB_XML;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.List;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;
import org.junit.Test;

/**
 * The stand-alone generator, run from 001_DBXML on the shipped data; it writes warehouse/.
 */
public class Dimension_genTest {

	@Test
	public void partDimensionLinksPartsAndTypes() throws Exception {
		Dimension_gen.main(new String[0]);
		Element part = new SAXBuilder().build(new File("warehouse/dimension_Part.xml")).getRootElement();
		// Part 1 is a PROMO BURNISHED COPPER: it rolls up to every BURNISHED COPPER type (1 to 4).
		Element p1 = (Element) XPath.selectSingleNode(part, "Level[@id='Part']/instance[@id='1']");
		assertEquals(" 1 2 3 4", p1.getAttributeValue("rollup"));
		// Type 1 is SMALL BURNISHED COPPER: it rolls up to the larger sizes 2 and 3, and no part has it.
		Element t1 = (Element) XPath.selectSingleNode(part, "Level[@id='Type']/instance[@id='1']");
		assertEquals(" 2 3", t1.getAttributeValue("rollup"));
		assertEquals("", t1.getAttributeValue("drilldown_part"));
		// Type 5 LARGE BRUSHED BRASS drills down to part 2.
		Element t5 = (Element) XPath.selectSingleNode(part, "Level[@id='Type']/instance[@id='5']");
		assertEquals(" 2", t5.getAttributeValue("drilldown_part"));
		// Type 2 MEDIUM BURNISHED COPPER rolls up to LARGE (3) and drills down to SMALL (1), not to
		// PROMO (4), a size out of the ranking, which rolls up to none.
		Element t2 = (Element) XPath.selectSingleNode(part, "Level[@id='Type']/instance[@id='2']");
		assertEquals(" 3", t2.getAttributeValue("rollup"));
		assertEquals(" 1", t2.getAttributeValue("drilldown_type"));
		Element t4 = (Element) XPath.selectSingleNode(part, "Level[@id='Type']/instance[@id='4']");
		assertEquals("", t4.getAttributeValue("rollup"));
	}

}
