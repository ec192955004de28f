/*
 * Builds a node of a PCD tree walk: constructing one looks up its path, logs and counts it with
 * the shared RoleOutCounter, then constructs a node for each child and, for a delta link, for its
 * target, so building the root walks the whole reachable tree. Nodes keep no references to their
 * children; the walk's result lives in the counter and the log. Failed lookups set the static
 * ContextSizing.missingReferences flag, and a node for which counter.checkIdx is true is put in
 * the reused-object table and not walked.
 */
package com.torberel.portal.pcd.admintools.standalone.console.commandimpl;

import com.torberel.portal.pcd.admintools.standalone.console.TestLogger;
import com.torberel.portal.pcd.gl.IDeltaLink;
import com.torberel.portal.pcd.gl.IPcdContext;
import com.torberel.portal.pcd.gl.xfs.DlModificationState;
import com.torberel.portal.pcd.pl.PlRuntimeException;

import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

class PcdTreeObject {
	IPcdContext ctx = null;
	String classType = null;
	boolean isInitialized = false;
	boolean hasChildren = false;
	boolean isDeltaLink = false;
	private String dlTarget = null;
	boolean isVirtual = false;
	boolean isUnitRoot = false;
	private boolean isInUnit = false;
	int nrReUse = 0;
	int nrDlModifications = 0;
	TestLogger log = TestLogger.getInstance();
	/**
	 * Read once per node, so switching file logging during a walk affects only nodes built
	 * afterwards.
	 */
	boolean fileLogging = log.isFileLoggingActive();

	/**
	 * A non-null pDlState marks this node as a delta link; pPath is resolved against pContext,
	 * delta link targets against initialPcdContext, and counter is shared by the whole walk.
	 */
	PcdTreeObject(
		String pPath,
		IPcdContext pContext,
		DlModificationState pDlState,
		boolean pIsVirtual,
		IPcdContext initialPcdContext,
		RoleOutCounter counter) {

		// check if the current object is a delta link or not

		if (pDlState == null)
			isDeltaLink = false;
		else
			isDeltaLink = true;

		try {
			this.ctx = (IPcdContext) pContext.lookup(pPath);
			this.isUnitRoot = ctx.isRootOfUnit("");
			this.isInUnit = ctx.isPartOfUnit("");
			this.isVirtual = pIsVirtual;
			if (this.ctx instanceof IDeltaLink) {
				IDeltaLink dl = (IDeltaLink) this.ctx;
				this.dlTarget = dl.getTargetAsString();
			}
			this.isInitialized = true;
			try {
				// If the object class cannot be read the node is marked uninitialized but is still
				// logged, counted and walked.
				this.classType = (String) ctx.getAttributes("").get("com.sap.portal.pcd.gl.ObjectClass").get();
			}
			catch (NamingException e1) {
				log.severe("NamingException getting object class: "+e1.getMessage()+" Path: "+pPath);
				this.isInitialized = false;
			}
			//
			// check if an object with the same name in namespace was already analyzed
			//
			if (counter.checkIdx(this)) {
				counter.getReUsedObjectTable().put(this.ctx.getNameInNamespace(), this);
				this.isInitialized = false;
				return;
			}
		}
		catch (NamingException e) {
			// Only NameNotFoundException counts as a missing reference; other naming errors just
			// leave the node without a context.
			if (e instanceof NameNotFoundException) {
				log.writeln("NamingException: "+e.getMessage()+" Path: "+pPath);
				ContextSizing.missingReferences = true;
			}
			this.ctx = null;
		}
		catch(PlRuntimeException f) {
			log.severe("PlRuntimeException: "+f.getMessage()+" Path: "+pPath);
			ContextSizing.missingReferences = true;
			this.ctx = null;
		}
		if (this.ctx != null) {
			// log the object if logging is enabled
			String virtual = "";
			if (isVirtual)
				virtual = "{virtual} ";
			else
				virtual = "{physical}";
			
			// Each logged node gets two lines, a semicolon-separated record (virtual flag, path,
			// class, delta link marker and target, unit root, in unit) and a readable one; the
			// second write runs after the if/else, not inside its else.
			if(fileLogging) {
				try {
					if (this.ctx instanceof IDeltaLink)
							log.writeln(virtual+";" +this.ctx.getNameInNamespace()+";"+this.classType+";"+"[DeltaLink];-->"+this.dlTarget+";"+this.isUnitRoot+";"+this.isInUnit+"\r\n");
					else 
						log.writeln(virtual+";" +this.ctx.getNameInNamespace()+";"+this.classType+";;;"+this.isUnitRoot+";"+this.isInUnit+"\r\n");
						if (!isDeltaLink)
							log.writeln(virtual+" "+this.ctx.getNameInNamespace()+" ["+this.classType+"]");
						else
							log.writeln(virtual+" "+this.ctx.getNameInNamespace()+" ["+this.classType+"] {DeltaLink} --> "+this.dlTarget);
					}
					catch(NamingException e){
						log.severe("NamingException",e);	
					}
				}
				// Counting happens whether or not file logging is on.
				counter.count(this);
			try {
				NamingEnumeration ne = this.ctx.list("");
				PcdTreeObject child = null;
				DlModificationState dlState = null;
				while (ne.hasMore()) {
					NameClassPair o = (NameClassPair) ne.next();
					try {
						dlState = (DlModificationState) this.ctx.getDlModificationState(o.getName());
					}
					catch (Exception e) {
						log.severe("Exception getting DL state: "+e.getMessage()+" Path: "+pPath);
						dlState = null;
					}
					// Children inherit this node's virtual flag, so everything below a delta link
					// target is virtual too.
					child = new PcdTreeObject(o.getName(), this.ctx, dlState, isVirtual, initialPcdContext, counter);
					this.hasChildren = true;
				}
				if (this.isDeltaLink) {
					// in addition, analyze the target
					if (this.dlTarget != null) {						
						// The target is looked up from the initial context with no delta link
						// state, so it is not treated as a delta link itself, and it is flagged
						// virtual.
						child = new PcdTreeObject(this.dlTarget, initialPcdContext, null, true, initialPcdContext, counter);
						child.isVirtual = true;
					}
				}
			}
			catch (NamingException f) {
				// A listing failure ends the walk below this node after logging the message.
				log.writeln(f.getMessage());
				return;
			}
		}
		else {
			this.classType = "NULL";
			this.isInitialized = false;
		}
	}
}
