/*
 * Each test runs the design shell the way its users do, on its own copy of the shipped design data
 * set. The copy is made before each test, and a system property points the shell at it. The shell
 * helper feeds command lines as standard input and captures standard output, so each call is a
 * fresh shell run. Tests then check the printed text or the files written below the data set. A
 * few tests call the style sheet, pool marshaller and logging classes directly instead of the
 * shell.
 */
package com.torberel.portal.design.clui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.stream.Stream;

import com.torberel.portal.css.stylesheet.CSSStyleSheetImpl;
import com.torberel.portal.css.stylesheet.ICSSSelector;
import com.torberel.portal.css.stylesheet.ICSSSingleDeclaration;
import com.torberel.portal.css.stylesheet.ICSSStyleRule;
import com.torberel.portal.css.stylesheet.ICSSStyleSheet;
import com.torberel.portal.css.stylesheet.StyleSheetDocumentFactory;
import com.torberel.portal.design.CssDeclarationParameterPoolKernel;
import com.torberel.portal.design.CssValueParameterPoolKernel;
import com.torberel.portal.design.DataManager;
import com.torberel.portal.design.browser.BrowserXmlMarshaller;
import com.torberel.portal.design.browser.IBrowserDescriptorHandler;
import com.torberel.portal.design.log.LogLevel;
import com.torberel.portal.design.log.LogManager;
import com.torberel.portal.design.log.UserSpecificLogger;
import com.torberel.portal.design.parameterpool.DesignParameterPoolXmlMarshaller;
import com.torberel.portal.design.persistency.FileSystemPersistencyManager;
import com.torberel.portal.design.valuepool.DesignValuePoolXmlMarshaller;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The design shell's jobs, run as its users run them: command lines on a copy of the shipped
 * design data set.
 */
public class DesignShellTest {

	/**
	 * Key for the data set's folder: it is set as a system property for the shell runs, and as a
	 * Properties entry for the persistency manager and data manager.
	 */
	private static final String BASE_DIR = "com.torberel.portal.design.designdata.baseDirectory";

	/**
	 * A new folder for every test, so one test's edits never reach another. Only the property is
	 * cleared afterwards; the folder stays on disk.
	 */
	private Path base;

	@Before
	public void copyDataSet() throws Exception {
		base = newDataSet("base");
		// Set after the copy is complete, so every shell started by the test reads this copy.
		System.setProperty(BASE_DIR, base.toString());
	}

	@After
	public void clear() {
		// Keeps this class's data folder from reaching other test classes that run in the same
		// JVM.
		System.clearProperty(BASE_DIR);
	}

	@Test
	public void designWithASectionOfAnUnknownBrowserStillLoads() throws Exception {
		Path design = base.resolve("data/standard.design");
		// Splices a browser section with id "retired", holding a textColor entry, right after the
		// opening designParameters tag. The design must still load and display titleMargin.
		Files.write(design, read(design).replace("<designParameters>", "<designParameters>\n  <b id=\"retired\">\n    <p id=\"textColor\" v=\"#ff0000\"/>\n  </b>").getBytes("UTF-8"));
		String text = shell("setbrowser default\nsetdesign standard\nsetparam titleMargin\ndisplayparam\n");
		assertTrue(text, text.contains("standard                        : 0px 4px 0px 8px"));
	}

	@Test
	public void cornerValuesInSlashFormAreMirroredForRightToLeft() throws Exception {
		Path pool = base.resolve("data/parameterPool.xml");
		Files.write(pool, read(pool).replace("<b id=\"default\">", "<b id=\"default\">\n    <p id=\"titleCorners\" iid=\"6\" v=\"border-radius\" d=\"1px 2px 3px 4px / 5px 6px 7px 8px\"/>").getBytes("UTF-8"));
		Path part = base.resolve("data/main.designpart");
		// References the new parameter in the main designpart so that generate writes it out.
		Files.write(part, read(part).replace("<ld p=\"titleMargin\"/>", "<ld p=\"titleMargin\"/>\n      <ld p=\"titleCorners\"/>").getBytes("UTF-8"));
		shell("setbrowser default\nsetdesign standard\ngenerate\n");
		String rtl = read(base.resolve("mime/portal/standard/r/main/main_all.css"));
		assertTrue(rtl, rtl.contains("border-radius: 2px 1px 4px 3px/6px 5px 8px 7px"));
	}

	@Test
	public void deletedDesignpartsStayDeletedAndRecreatedOnesAreKept() throws Exception {
		shell("insertdesignpart sidebar\ninsertdesignpart toolbar\nsave\n");
		// Both designparts were saved by the previous run. This run deletes both, saves, reinserts
		// toolbar and saves again.
		String text = shell("deletedesignpart sidebar\ndeletedesignpart toolbar\nsave\ninsertdesignpart toolbar\nsave\n");
		// Starts at the reinsert message so that the "Data saved" found is the save after
		// reinsertion, not the earlier one. If the message is missing, indexOf gives -1 and
		// substring throws.
		String afterInsert = text.substring(text.indexOf("Designpart \"toolbar\" inserted."));
		assertTrue(afterInsert, afterInsert.contains("Data saved"));
		// A new shell run reads only what is on disk, so the listing shows what the saves kept.
		text = shell("dispdpids\n");
		assertFalse(text, text.contains("sidebar"));
		assertTrue(text, text.contains("toolbar"));
	}

	@Test
	public void scriptFileSelectsAndAnswersUnknownCommandsWithHelp() throws Exception {
		Path script = base.resolve("designscript.txt");
		Files.write(script, ("help\nlistbrowsers\nlistdesigns\nsetbrowser default\nsetdesign standard\n"
				+ "setdesignpart main\nsetparam textColor\nsetvalpar brandColor\nsetseq body\ndisplaysequence\nnosuchcommand\n").getBytes("UTF-8"));
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Only standard output is redirected, because ScriptInterface takes its commands from the
		// file named in args.
		System.setOut(new PrintStream(bytes, true));
		try {
			ScriptInterface.main(new String[] { script.toString() });
		} finally {
			// Restored in finally, so a failing run does not leave System.out captured for later
			// tests.
			System.setOut(out);
		}
		String text = bytes.toString("UTF-8");
		assertTrue(text, text.contains("gecko / Gecko browsers / gecko"));
		assertTrue(text, text.contains("standard,Standard,true,true,true"));
		assertTrue(text, text.contains("Parameter \"textColor\" will be used"));
		assertTrue(text, text.contains("Value parameter \"brandColor\" will be used"));
		assertTrue(text, text.contains("Selector: body"));
		// The help listing must appear after the unknown command's echo, which shows that the
		// shell answered that command with help.
		String afterUnknown = text.substring(text.indexOf("nosuchcommand"));
		assertTrue(afterUnknown, afterUnknown.contains("listdesigns                     Lists all available designs."));
	}

	@Test
	public void editsAreSavedAndGeneratedForBothTextDirections() throws Exception {
		String text = shell("setbrowser default\nsetdesign standard\ninsertdesign corporate Corporate\n"
				+ "setdesign corporate\nsetdesignpart main\naddparam linkColor color\nsetparam linkColor\n"
				+ "setpnam Link\ncval #0000ee\ninscssclass links\nsetseq links\nsetselector a.link\n"
				+ "insertdesignparameter\ninsdeclitem text-decoration none\nsave\n");
		assertTrue(text, text.contains("Data saved"));

		// The second run starts with nothing current, so browser, parameter and design are
		// selected again before reading the name back and generating.
		text = shell("listdesigns\nsetbrowser default\nsetparam linkColor\ngetpnam\nsetdesign corporate\ngenerate\n");
		assertTrue(text, text.contains("corporate,Corporate ,false,true,false"));
		assertTrue(text, text.contains("Actual parameter has the following name: Link"));
		String ltr = read(base.resolve("mime/portal/corporate/l/main/main_all.css"));
		String rtl = read(base.resolve("mime/portal/corporate/r/main/main_all.css"));
		assertTrue(ltr, ltr.contains("a.link\n{\n  color: #0000ee;\n  text-decoration: none\n}"));
		assertTrue(ltr, ltr.contains("margin: 0px 4px 0px 8px"));
		assertTrue(rtl, rtl.contains("margin: 0px 8px 0px 4px"));
		assertTrue(rtl, rtl.contains("text-align: right"));
		assertTrue(Files.exists(base.resolve("mime/portal/theme.xml")));
	}

	@Test
	public void exportedDesignImportsIntoAnotherDataSet() throws Exception {
		File archive = base.resolve("corporate.zip").toFile();
		shell("setdesign standard\ninsertdesign corporate Corporate\nsave\nexport corporate " + archive + "\n");
		assertTrue(archive.length() > 0);

		Path other = newDataSet("other");
		// From here the shell works on the second copy. The @After method still clears the
		// property.
		System.setProperty(BASE_DIR, other.toString());
		String text = shell("import " + archive + " false\n");
		assertTrue(text, text.contains("Design imported."));
		text = shell("listdesigns\n");
		assertTrue(text, text.contains("corporate,Corporate ,false,true,false"));
		assertTrue(Files.exists(other.resolve("mime/its/designs/corporate/images/logo.gif")));
	}

	@Test
	public void imagesArePutAndGotAndOlderDesignsUpgraded() throws Exception {
		// Only compared byte for byte after the round trips; its content is never read.
		byte[] image = { 'G', 'I', 'F', '8', '9', 'a', 2, 0, 2, 0 };
		Path in = base.resolve("in/standard/common/images/logo.gif");
		Files.createDirectories(in.getParent());
		Files.write(in, image);
		Files.write(base.resolve("data/upgrade.xml"), ("<upgradeDocument><templateDesignId>standard</templateDesignId>"
				+ "<upgradeSection><version>6.0.1.0.0</version><parameter><name>titleMargin</name><browser>default</browser>"
				+ "<cssValue><fixed>2px</fixed><variable><name>textColor</name><browser>default</browser></variable></cssValue>"
				+ "</parameter></upgradeSection></upgradeDocument>").getBytes("UTF-8"));

		// corporate is lowered to version 6.0.0.0.0 and saved first, so the 6.0.1.0.0 upgrade
		// section applies to it.
		String text = shell("setbrowser default\nsetdesign standard\nsetparam logo\nputImage " + base.resolve("in")
				+ " RTL\ngetImage " + base.resolve("out") + " RTL\ninsertdesign corporate Corporate\nsave\n"
				+ "setdesign corporate\nsetversion 6.0.0.0.0\nsave\nupgrade corporate\nsetparam titleMargin\ndisplayparam\n");
		assertArrayEquals(image, Files.readAllBytes(base.resolve("out/standard/common/images/logo.gif")));
		// putImage with RTL also places the image in the right-to-left output folder of the
		// design.
		assertArrayEquals(image, Files.readAllBytes(base.resolve("mime/portal/standard/r/main/images/logo.gif")));
		assertTrue(text, text.contains("Design \"corporate\" has been upgraded to version \"6.0.1.0.0\"."));
		assertTrue(text, text.contains("corporate                       : 2px #000080"));
	}

	@Test
	public void exitRefusesWhileChangesAreUnsaved() throws Exception {
		String text = shell("setbrowser default\naddparam linkColor color\nexit\nexit true\nlistdesigns\n");
		assertTrue(text, text.contains("Unsaved data: exit anyway with option true"));
		assertTrue(text, text.contains("Thank you for using"));
		assertFalse(text, text.contains("standard,Standard"));
	}

	@Test
	public void subdesignpartsAreAddedAndRemovedWithTheirDesignpart() throws Exception {
		// The subdesignpart is added to the designpart and to the body sequence, then removed in
		// the reverse order: sequence first, designpart second.
		String text = shell("setbrowser default\nsetdesignpart main\naddsubdesignpartintodesignpart footer\nsetseq body\n"
				+ "addsubdesignpartintosequence footer\nremovesubdesignpartfromsequence footer\n"
				+ "removesubdesignpartfromdesignpart footer\ndisplaysubdesignpartsfordesignpart\n");
		assertTrue(text, text.contains("Subdesignpart \"footer\" has been set on designpart \"main\"."));
		assertTrue(text, text.contains("has been removed from sequence \"body\""));
		assertTrue(text, text.contains("Subdesignpart \"footer\" has been removed from designpart \"main\"."));
	}

	/** Runs the interactive shell on the given lines as standard input and returns its output. */
	private static String shell(String lines) throws IOException {
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The command lines are encoded as UTF-8 to act as standard input. Once they are used up,
		// the shell sees end of input.
		System.setIn(new ByteArrayInputStream(lines.getBytes("UTF-8")));
		// Autoflush, so output printed before an exception is still in the buffer.
		System.setOut(new PrintStream(bytes, true));
		try {
			CommandLineUserInterface.main(new String[0]);
		} finally {
			// Both streams are restored in finally, even when the shell throws.
			System.setIn(in);
			System.setOut(out);
		}
		return bytes.toString("UTF-8");
	}

	/** A copy of the shipped design data set in a new folder below the working directory. */
	public static Path newDataSet(String name) throws Exception {
		// browsers.xml lies in data, and data's parent is the root of the data set. Paths.get on
		// the URI needs the resource to be in a directory on disk, not inside a jar.
		Path source = Paths.get(DesignShellTest.class.getResource("/designdata/data/browsers.xml").toURI()).getParent().getParent();
		// The folder is created below the working directory, with a unique name after the
		// "design-" prefix.
		Path target = Files.createTempDirectory(Paths.get("").toAbsolutePath(), "design-" + name);
		try (Stream<Path> files = Files.walk(source)) {
			// Files.walk visits each directory before its entries, so every folder exists before
			// files are copied into it.
			for (Path p : (Iterable<Path>) files::iterator) {
				// The relative path is rebuilt as a string so that it resolves against the target
				// folder.
				Path copy = target.resolve(source.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(copy);
				} else {
					Files.copy(p, copy, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		return target;
	}

	private static String read(Path file) throws IOException {
		// Line ends are normalised so that assertions written with \n match on any platform's
		// files.
		return new String(Files.readAllBytes(file), "UTF-8").replace("\r\n", "\n");
	}

	@Test
	public void exitRefusesWhileOnlyADesignpartNameIsUnsaved() throws Exception {
		// Renaming the designpart is the only change, yet it alone must count as unsaved data.
		String text = shell("setdesignpart main\nsetdpname Renamed\nexit\nexit true\n");
		assertTrue(text, text.contains("Unsaved data: exit anyway with option true"));
		assertTrue(text, text.contains("designpartinfos:\n    main"));
	}

	@Test
	public void cascadeOfAParameterOnlyTheSpecificBrowserDefinesEndsThere() throws Exception {
		// geckoOnly is defined only for gecko. Its cascade must print gecko and a blank line
		// without raising an exception.
		String text = shell("setbrowser gecko\naddparam geckoOnly color\nsetparam geckoOnly\ndisplaycascade\n");
		assertTrue(text, text.contains("gecko\n\n"));
		assertFalse(text, text.contains("Exception"));
	}

	@Test
	public void deletingTheCurrentValueParameterUnsetsItAndKeepsTheParameter() throws Exception {
		String text = shell("setbrowser default\nsetparam textColor\naddvalpar spareColor\nsetvalpar spareColor\n"
				+ "delvalpar\ndelvalpar\ndisplayparam\n");
		assertTrue(text, text.contains("Parameter deleted."));
		assertTrue(text, text.contains("No value parameter specified and no current value parameter set."));
		assertFalse(text, text.contains("No current parameter"));
	}

	@Test
	public void designsAreInsertedAndUpdatedInTheDirectoryLayout() throws Exception {
		Path data = base.resolve("data");
		// Switches the copy to the directory layout: a folder per design holding theme and
		// themeInfo, plus an empty sap_standard folder.
		Files.createDirectories(data.resolve("standard"));
		Files.createDirectories(data.resolve("sap_standard"));
		Files.move(data.resolve("standard.design"), data.resolve("standard/theme"));
		Files.move(data.resolve("standard.designInfo"), data.resolve("standard/themeInfo"));

		shell("setdesign standard\ninsertdesign corporate Corporate\nsave\n");
		String text = shell("listdesigns\nsetdesign corporate\nsetversion 6.0.0.0.0\nsave\n");
		assertTrue(text, text.contains("corporate,Corporate ,false,true,false"));
		text = shell("listdesigns\n");
		assertTrue(text, text.contains("corporate,Corporate ,false,true,false"));
		// A new design follows the directory layout, not the flat .design file.
		assertTrue(Files.exists(data.resolve("corporate/theme")));
		assertFalse(Files.exists(data.resolve("corporate.design")));
	}

	@Test
	public void aStyleRuleMadeFromSelectorsAndDeclarationsKeepsItsSelectors() throws Exception {
		ICSSStyleSheet sheet = new StyleSheetDocumentFactory().getNewStyleSheetDocument();
		// The implementation class is cast to build a rule from arrays of selectors and
		// declarations. Its selector text joins them with ", ".
		ICSSStyleRule rule = ((CSSStyleSheetImpl) sheet).createStyleRule(
				new ICSSSelector[] { sheet.createSelector("a.link"), sheet.createSelector("a.visited") },
				new ICSSSingleDeclaration[] { sheet.createSingleDeclaration("color", "red", false) });
		assertEquals("a.link, a.visited", rule.getSelectorText());
	}

	@Test
	public void thePoolsAreReadByMarshallersGivenNoIdManager() throws Exception {
		Properties config = new Properties();
		config.setProperty(BASE_DIR, base.toString());
		// Everything here is built from the Properties alone, without the shell. The browser
		// handler is read first because both pool marshallers need it.
		FileSystemPersistencyManager files = new FileSystemPersistencyManager(config);
		DataManager manager = new DataManager(config);
		IBrowserDescriptorHandler browsers = new BrowserXmlMarshaller(files).getBrowserDescriptorHandler();
		CssDeclarationParameterPoolKernel parameters = new DesignParameterPoolXmlMarshaller(files, browsers, manager).getDesignParameterPoolKernel();
		assertEquals("textColor", parameters.getParameter(browsers.getBrowserDescriptor("default"), "textColor", false).getId());
		CssValueParameterPoolKernel values = new DesignValuePoolXmlMarshaller(files, browsers, manager).getDesignValuePoolKernel(parameters);
		assertEquals("brandColor", values.getParameter(browsers.getBrowserDescriptor("default"), "brandColor", false).getId());
	}

	/** The design service's logging, loaded where its configuration file is not found, starts with its defaults. */
	@Test
	public void loggingStartsWithItsDefaultsWhenTheConfigurationFileIsMissing() throws Exception {
		// A null parent makes this loader define its own copy of LogManager, so its static setup
		// runs again. Overriding getResource hides the configuration file from it.
		ClassLoader withoutConfig = new URLClassLoader(new URL[] { LogManager.class.getProtectionDomain().getCodeSource().getLocation() }, null) {
			public URL getResource(String name) {
				return name.endsWith("loggerConfiguration.properties") ? null : super.getResource(name);
			}
		};
		Object logger = withoutConfig.loadClass(LogManager.class.getName()).getMethod("getLogger").invoke(null);
		// The simple name is compared because the logger's class comes from the other loader, not
		// the test's own.
		assertEquals("ConsoleLogger", logger.getClass().getSimpleName());
	}

	/** A logger for the user's messages keeps them down to the level it was made with, not the service's. */
	@Test
	public void aUserSpecificLoggerKeepsMessagesOfItsOwnLevel() {
		// Built with DEBUG, so the debug message is kept as one entry whatever level the service
		// uses.
		UserSpecificLogger logger = new UserSpecificLogger(LogLevel.DEBUG);
		logger.debug("read the design");
		assertEquals(1, logger.getLogEntries().length);
	}
}
