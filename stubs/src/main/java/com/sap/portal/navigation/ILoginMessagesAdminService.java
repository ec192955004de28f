package com.sap.portal.navigation;

import com.torberel.portal.prt.service.IService;

import java.util.Hashtable;
import java.util.List;

/**
 * Stand-in for the interface of the portal's login message service (another portal
 * application): the messages shown once after logon, as pop-ups or in a message container.
 */
public interface ILoginMessagesAdminService extends IService {
    boolean isRegMessagesExist(Hashtable environment);

    boolean isPopupMessagesExist();

    List getLoginPopupMessages();

    String getRegLoginMessagesWidth();

    String getRegLoginMessagesHeight();
}
