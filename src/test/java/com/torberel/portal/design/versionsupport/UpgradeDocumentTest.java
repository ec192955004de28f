/*
 * Runs the parameter pool comparator on two copied data sets and reads the upgrade.xml it writes
 * into the old folder back through the UpgradeDocument60Manager handlers. Two further cases pass
 * hand-written XML to the same parser. In one, a cssValue with an unknown child is expected to be
 * rejected. In the other, a root without a template design id is expected to be refused.
 */
package com.torberel.portal.design.versionsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torberel.portal.design.clui.DesignShellTest;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * The upgrade document: the comparator that writes it and the rules by which it is read.
 */
public class UpgradeDocumentTest {

	@Test
	public void comparatorAppendsAnUpgradeSectionToTheOldDataFolder() throws Exception {
		// Two separate data sets are needed because the comparator reads an old and a new pool,
		// and its upgrade.xml is then read from the old folder.
		Path oldRoot = DesignShellTest.newDataSet("old");
		Path newRoot = DesignShellTest.newDataSet("new");
		String pool = new String(Files.readAllBytes(newRoot.resolve("data/parameterPool.xml")), "UTF-8");
		// Each pool gets one gecko parameter that the other lacks: linkColor only in the new pool
		// and oldColor only in the old one, so there is a difference in each direction.
		Files.write(newRoot.resolve("data/parameterPool.xml"), pool.replace("<b id=\"gecko\">",
				"<b id=\"gecko\">\n    <p id=\"linkColor\" iid=\"6\" v=\"color\" d=\"#0000ee\"/>").getBytes("UTF-8"));
		String oldPool = new String(Files.readAllBytes(oldRoot.resolve("data/parameterPool.xml")), "UTF-8");
		Files.write(oldRoot.resolve("data/parameterPool.xml"), oldPool.replace("<b id=\"gecko\">",
				"<b id=\"gecko\">\n    <p id=\"oldColor\" iid=\"7\" v=\"color\" d=\"#000000\"/>").getBytes("UTF-8"));

		// The old data folder comes first and the new one second; swapping them would make the old
		// folder the one compared against.
		ParameterPoolComparator.main(new String[] { oldRoot.toString(), newRoot.toString() });

		Element root = UpgradeDocument60Manager.parse(Files.newInputStream(oldRoot.resolve("data/upgrade.xml"))).getDocumentElement();
		assertEquals("standard", UpgradeDocument60Manager.UpgradeDocumentRootHandler.getTemplateDesignId(root));
		Element[] sections = UpgradeDocument60Manager.UpgradeDocumentRootHandler.getUpgradeSectionElements(root);
		// A single upgrade section is expected, holding oldColor as its only parameter element
		// with no CSS value items; linkColor shows up only as an ERROR line in the written text.
		assertEquals(1, sections.length);
		Element[] parameters = UpgradeDocument60Manager.UpgradeSectionHandler.getStandardParameterElements(sections[0]);
		assertEquals(1, parameters.length);
		assertEquals("oldColor", UpgradeDocument60Manager.ParameterHandler.getName(parameters[0]));
		assertEquals("gecko", UpgradeDocument60Manager.ParameterHandler.getBrowser(parameters[0]));
		assertEquals(0, UpgradeDocument60Manager.CssValueHandler.getCssValueItems(
				UpgradeDocument60Manager.ParameterHandler.getCssValueElement(parameters[0])).length);
		String text = new String(Files.readAllBytes(oldRoot.resolve("data/upgrade.xml")), "UTF-8");
		assertTrue(text, text.contains("ERROR: parameter \"linkColor\" in browser \"gecko\" is in one parameter pool only"));
	}

	@Test
	public void unknownCssValueItemIsRejected() throws Exception {
		// The only child here is fix, which the CSS value handler does not accept as an item, so
		// reading the items must throw InvalidUpgradeDocumentFormatException.
		Element bad = UpgradeDocument60Manager.parse(new ByteArrayInputStream("<cssValue><fix>1px</fix></cssValue>".getBytes("UTF-8"))).getDocumentElement();
		try {
			UpgradeDocument60Manager.CssValueHandler.getCssValueItems(bad);
			fail("unknown item accepted");
		} catch (InvalidUpgradeDocumentFormatException expected) {
		}
	}

	@Test(expected = NoTemplateDesignIdAvailableException.class)
	public void documentWithoutTemplateDesignIsRefused() throws Exception {
		// This bare root carries no template design information, unlike the comparator's output
		// above, which yields standard.
		Element root = UpgradeDocument60Manager.parse(new ByteArrayInputStream("<upgradeDocument/>".getBytes("UTF-8"))).getDocumentElement();
		UpgradeDocument60Manager.UpgradeDocumentRootHandler.getTemplateDesignId(root);
	}
}
