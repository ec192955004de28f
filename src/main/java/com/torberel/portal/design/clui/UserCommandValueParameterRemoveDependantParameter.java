/*
 * A console command that unregisters a declaration parameter as a dependant of the current value
 * parameter. It takes a browser id and a declaration parameter id. It resolves the browser through
 * the data manager and looks up the ruling declaration parameter for that browser in the design
 * parameter pool. It then passes that parameter to removeDependantParameter and prints a message
 * for the returned code. If the current value parameter, data manager, pool, browser or
 * declaration parameter is missing, it prints a message and stops before calling the removal.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.IBrowserDescriptor;
import com.torberel.portal.design.IPortalCssDeclarationParameter;
import com.torberel.portal.design.IPortalCssDeclarationParameterPool;
import com.torberel.portal.design.IPortalCssValueParameter;
import com.torberel.portal.design.IPortalDesignDataManager;

public class UserCommandValueParameterRemoveDependantParameter extends UserCommand {
  UserCommandValueParameterRemoveDependantParameter(CommandLineUserInterface c) {
    super("rmvParRef", "Removes a dependant declaration parameter to the current value parameter.", c);		
  }
	
	void execute(String[] args) {
    // Exactly two tokens are required: args[0] is the browser id and args[1] is the declaration
    // parameter id.
    if (args.length != 2) {
			System.out.println("Usage: rmvParRef <browser id> <declaration parameter id> !");
			return;			
		}		
		try
		{			
      IPortalCssValueParameter p = c.getCurrentCssValueParameter();
			
      if (p == null)
			{
			  System.out.println("There is no current value parameter.");
				return;				
			}
			
			// Get data manager
			IPortalDesignDataManager dataManager = c.getDataManager();
			
			if (dataManager == null)
			{
				System.out.println("There is no data manager !");
				return;
			}
			
			// Get parameter pool
			IPortalCssDeclarationParameterPool paramPool = dataManager.getDesignParameterPool();
			
			if (paramPool == null)
			{
				System.out.println("There is no parameter pool. This is an error !");
				return;
			}
			
			// Get browser
			IBrowserDescriptor browser = dataManager.getBrowser(args[0]);
			
			if (browser == null)
			{
				System.out.println("A browser with id \"" + args[0] + "\" does not exist.");
				return;
			}
			
			// The lookup uses the resolved browser descriptor, not the raw browser id string, so
			// the browser check above must come first.
			IPortalCssDeclarationParameter declParam = paramPool.getRulingParameter(browser,
																								args[1],
																								 false);
			
			if (declParam == null)
			{
				System.out.println("There is no declaration parameter with browser id \"" + args[0] + "\" " +
													 "and parameter id \"" + args[1] + "\". This an error !");
				return;								
			}
			
			int rc = p.removeDependantParameter(declParam);
		
			// Only these three return codes produce output, so any other code from
			// removeDependantParameter prints nothing.
			switch (rc)
			{
				case IPortalCssValueParameter.OPERATION_FAILED_NO_PARAMETERS_REGISTERED: System.out.println("Operation failed ! No declaration parameter has even been registered !");
								 break;
								 
        case IPortalCssValueParameter.OPERATION_FAILED_NO_SUCH_PARAMETER: System.out.println("Operation failed ! Specified declaration parameter has never been registered !");
								 break;
								 
	 	    case IPortalCssValueParameter.OPERATION_SUCCESSFUL : System.out.println("Dependant declaration parameter has been deregistered !");								 
			}		
			
		}
		catch(Exception ex)
		{
			// Any exception from the lookups or the removal is reported with its message and stack
			// trace, and the command then returns normally.
			System.out.println("Exception caught while setting name: " + ex.getMessage());
			ex.printStackTrace();
		}				
		
  }
}
