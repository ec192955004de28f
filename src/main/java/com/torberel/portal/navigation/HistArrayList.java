package com.torberel.portal.navigation;

import java.util.ArrayList;

/**
 * HistArrayList extends ArrayList (Hcore version of the HistoryList)
 **/
public class HistArrayList extends ArrayList {
}
