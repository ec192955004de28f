/*
 * Runs an interactive shell for editing portal designs by mapping each input line to one command
 * object, chosen by the line's first token. It holds the state the commands share: the data
 * manager plus the current browser, design, designpart, CSS sequence and parameters. Construction
 * runs the init command once, then hands control to the listener, which passes each line through
 * setUserAction and then calls run on a fresh thread. run splits the pending action into a command
 * id and arguments, clears it, and dispatches. An unknown id falls back to the help command.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.IBrowserDescriptor;
import com.torberel.portal.design.IPortalCssDeclarationParameter;
import com.torberel.portal.design.IPortalCssDeclarationSequence;
import com.torberel.portal.design.IPortalCssValueParameter;
import com.torberel.portal.design.IPortalDesignDataManager;
import com.torberel.portal.design.IPortalDesignInfo;
import com.torberel.portal.design.IPortalDesignpart;

import java.io.InputStream;
import java.util.StringTokenizer;

/**
 * Implements Runnable so the listener can run each command on its own thread and wait for it.
 */
public class CommandLineUserInterface implements Runnable {

	/** List of known user commands. */
	private UserCommand [] userCommands = { new UserCommandExit(this), 
											new UserCommandHelp(this),
											new UserCommandInit(this),
											new UserCommandListBrowsers(this),
											new UserCommandListDesigns(this),
											new UserCommandSave(this),
											new UserCommandGenerate(this),
											new UserCommandSetBrowser(this),
											new UserCommandSetDesign(this),
											new UserCommandDisplayDesignParameter(this),
											new UserCommandSetParameter(this),
											new UserCommandSetCssValue(this),
											new UserCommandSetCssDefaultValue(this),
											new UserCommandSetCssProperty(this),
											new UserCommandAddDesignParameter(this),
											new UserCommandDeleteDesignParameter(this),
											new UserCommandDisplayParameterIds(this),
											new UserCommandResolveParam(this),
											new UserCommandDisplayCascade(this),
											new UserCommandAddBrowser(this),
											new UserCommandDeleteBrowser(this),
											new UserCommandInsertDesign(this),
											new UserCommandDeleteDesign(this),
											new UserCommandDisplayDesignparts(this),
											new UserCommandSetDesignpart(this),
											new UserCommandDisplaySequenceIds(this),
											new UserCommandInsertCssClass(this),
											new UserCommandDeleteSequence(this),
											new UserCommandSetSequence(this),
											new UserCommandDisplayCssDeclarations(this),
											new UserCommandInsertDesignpart(this),
											new UserCommandDeleteDesignpart(this),
											new UserCommandDisplaySequence(this),
											new UserCommandSetSelector(this),
											new UserCommandInsertDeclarationItem(this),
											new UserCommandDeleteCssDeclaration(this),
											new UserCommandInsertDesignParameter(this),
											new UserCommandInsertSequence(this),
											new UserCommandGetCascade(this),
											new UserCommandGetReferencingSequencesForParameter(this),
											new UserCommandGetReferencingSequencesForSequence(this),
											new UserCommandGetImageResource(this),
											new UserCommandPutImageResource(this), 
											new UserCommandUpgrade(this),
											new UserCommandDisplaySubdesignpartsForDesignpart(this),
											new UserCommandAddSubdesignpartIntoDesignpart(this),
											new UserCommandRemoveSubdesignpartFromDesignpart(this),
											new UserCommandDisplaySubdesignpartsForSequence(this),
											new UserCommandAddSubdesignpartIntoSequence(this),
											new UserCommandRemoveSubdesignpartFromSequence(this),
											new UserCommandImport(this),
											new UserCommandExport(this), 
											new UserCommandSetDesignName(this), 
											new UserCommandSetParameterPoolParameterDescription(this),
											new UserCommandSetDesignpartName(this),
											new UserCommandAddImageParameter(this),
											new UserCommandCopyDesign(this),
											new UserCommandSetImportantFlag(this),
											new UserCommandRemoveImportantFlag(this),
											new UserCommandSetEditability(this),
											new UserCommandMigrationEditableFlag(this),
											new UserCommandSetParameterName(this),  
											new UserCommandDeleteParameterDescription(this), 
											new UserCommandGetParameterDescription(this),
											new UserCommandGetParameterDescriptionLocale(this),
											new UserCommandDeleteParameterName(this), 
											new UserCommandGetParameterName(this),
											new UserCommandGetParameterNameLocale(this), 
											new UserCommandSetVersion(this),
											new UserCommandModifySubdesignpart(this),
											new UserCommandAddValueParameter(this),
											new UserCommandDeleteValueParameter(this),
											new UserCommandDisplayValueParameterIds(this),
											new UserCommandSetValueParameter(this),
											new UserCommandValueParameterAddDependantParameter(this),
											new UserCommandValueParameterDeleteDescription(this),
											new UserCommandValueParameterDeleteName(this),
											new UserCommandValueParameterGetDescription(this),
											new UserCommandValueParameterGetDescriptionLocale(this),
											new UserCommandValueParameterGetName(this),
											new UserCommandValueParameterGetNameLocale(this),
											new UserCommandValueParameterRemoveDependantParameter(this),
											new UserCommandValueParameterSetCssDefaultValue(this),
											new UserCommandValueParameterSetCssValue(this),
											new UserCommandValueParameterSetDescription(this), 
											new UserCommandValueParameterSetName(this),
											new UserCommandValueParameterGetCssValue(this),
											new UserCommandValueParameterGetCssDefaultValue(this)
											};

	/**
	 * Null until setDataManager is called; nothing else in this class assigns it.
	 */
	private IPortalDesignDataManager dataManager = null;	

	/**
	 * The current selections start null and change only through the setters below, and each
	 * command decides whether a null selection is an error, as addbrowser does.
	 */
	private IBrowserDescriptor currentBrowser = null;

	private IPortalDesignInfo currentDesign = null;
	private IPortalCssDeclarationParameter currentCssDeclarationParameter = null;
	private IPortalCssValueParameter currentCssValueParameter = null;
	private IPortalDesignpart currentDesignpart = null;
	private IPortalCssDeclarationSequence currentSequence = null;

	/**
	 * The first pending action is the init command's id, so the run() call in the constructor
	 * executes init before any input is read.
	 */
	private String userAction = new UserCommandInit(this).getId();

	/**
	 * Holds this shell as its master and calls run() once for each line it reads.
	 */
	private CommandLineUserInterfaceListener listener = new CommandLineUserInterfaceListener(this);

	/**
	 * Reads from standard input, because the listener falls back to System.in when given a null
	 * stream.
	 */
	public CommandLineUserInterface() {
		this(null);		
	}

	/**
	 * Blocks for the whole session and returns only when the listener loop ends, either at end of
	 * input or after stopListener.
	 */
	public CommandLineUserInterface(InputStream is) {

		// initialize ...
		run();
		// The input loop starts only after init has run, so the first command the user types
		// already sees init's effects.
		listener.waitForUserInput(is);
	}

	/**
	 * Consumes the pending action: the tokens are taken and the field is emptied in one block, so
	 * a second run with no new setUserAction finds an empty string and prints the no-command
	 * message.
	 */
	public final void run() {

		StringTokenizer st = new StringTokenizer(userAction);

		synchronized(userAction) {
			st = new StringTokenizer(userAction);
			// reset user action
			userAction = new String();
		}

		if (st.hasMoreTokens()) {
			String userCommand = st.nextToken();
			// countTokens after the first nextToken counts only the remaining tokens, so args
			// excludes the command id; "addparam p1 color" gives id "addparam" and args {"p1",
			// "color"}.
			String [] args = new String[st.countTokens()];
			int i=0;
			while (st.hasMoreTokens()) {
				args[i++] = st.nextToken();
			}
			boolean commandProcessed = false;

			// The match is exact and case-sensitive, so "addImageParam" is found but
			// "addimageparam" is not.
			UserCommand uCommand = getUserCommand(userCommand);
			if ( uCommand == null ) {
				// For an unknown id the action is replaced by the help command's id and run again
				// on the same thread, so the user sees help and the original arguments are
				// dropped.
				userAction = new UserCommandHelp(this).getId();
				run();
			} else {
				// Runs on the listener's worker thread, which the listener joins, so each command
				// finishes before the next line is read.
				uCommand.execute(args);
			}
		} else {
			// Reached for blank or whitespace-only lines, because StringTokenizer splits on
			// whitespace by default.
			System.out.println("No command specified.");
		}

	}

	/**
	 * The listener calls this before starting run, and run reads the value once and then clears
	 * it.
	 */
	void setUserAction(String userAction) {
		synchronized(this.userAction) {
			this.userAction = userAction;
		}
	}

	/**
	 * Returns the field itself, so callers share the same array and command objects, in
	 * declaration order.
	 */
	UserCommand [] getKnownUserCommands() {
		return userCommands;
	}

	/**
	 * Scans linearly, and the first entry with an equal id wins; null means no match, which run
	 * treats as a request for help.
	 */
	UserCommand getUserCommand(String command) {
		for ( int i=0; i<userCommands.length; i++ ) {
			if ( userCommands[i].getId().equals(command) ) { 
				return userCommands[i];
			}
		}
		return null;
	}

	/**
	 * The listener checks its flag only between lines, so the loop ends after the current command
	 * returns.
	 */
	void stop() {
		listener.stopListener();
	}

	/**
	 * Console entry point; the arguments are ignored and no script file is read.
	 */
	public static void main(String args[]) {
		new CommandLineUserInterface();
	}

	/**
	 * This and the accessors below read and write fields with no checks, and the commands share
	 * state only through them.
	 */
	void setDataManager(IPortalDesignDataManager dataManager) {
		this.dataManager = dataManager;
	}

	IPortalDesignDataManager getDataManager() {
		return dataManager;
	}

	void setCurrentSequence(IPortalCssDeclarationSequence seq) {
		currentSequence = seq;
	}

	IPortalCssDeclarationSequence getCurrentSequence() {
		return currentSequence;
	}

	void setCurrentBrowser(IBrowserDescriptor browser) {
		currentBrowser = browser;
	}

	IBrowserDescriptor getCurrentBrowser() {
		return currentBrowser;
	}

	void setCurrentDesign(IPortalDesignInfo design) {
		currentDesign = design;
	}

	IPortalDesignInfo getCurrentDesignInfo() {
		return currentDesign;
	}

	void setCurrentDesignpart(IPortalDesignpart designpart) {
		currentDesignpart = designpart;
	}

	IPortalDesignpart getCurrentDesignpart() {
		return currentDesignpart;
	}

	void setCurrentCssDeclarationParameter(IPortalCssDeclarationParameter cssDeclarationParameter) {
		currentCssDeclarationParameter = cssDeclarationParameter;
	}

	IPortalCssDeclarationParameter getCurrentCssDeclarationParameter() {
		return currentCssDeclarationParameter;
	}

	void setCurrentCssValueParameter(IPortalCssValueParameter cssValueParameter) {
		currentCssValueParameter = cssValueParameter;
	}

	IPortalCssValueParameter getCurrentCssValueParameter() {
		return currentCssValueParameter;
	}
}
