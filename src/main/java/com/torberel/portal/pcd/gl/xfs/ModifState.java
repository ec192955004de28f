/*
 * Folds a sequence of directory modifications on one attribute into a single normalized state. It
 * starts from that attribute's entries in three attribute sets, which hold pending replace, add
 * and remove values. The constructor picks the starting state, applyModification merges each later
 * ADD, REMOVE or REPLACE item into the held attributes by editing their values in place, and
 * addPersistencyState turns the result back into modifications per set. reset drops the pending
 * values but keeps the value type, so a cleared state can still produce removals for all three
 * sets.
 */
package com.torberel.portal.pcd.gl.xfs;

import com.torberel.portal.pcd.gl.PcdAttributeValueType;
import com.torberel.portal.pcd.pl.PlAttribute;
import com.torberel.portal.pcd.pl.PlAttributes;
import com.torberel.portal.pcd.pl.PlFactory;
import com.torberel.portal.pcd.pl.PlLocaleTextPair;
import com.torberel.portal.pcd.pl.attrpool.PlAttributeFactory;

import java.util.Enumeration;
import java.util.List;

import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

/**
* Transforms a modification statement for an attribute into a simplified and 
* normalized form, so that it can be easily checked how to modify the attribute.
*/

public class ModifState {
  /**
   * Key used to look the attribute up in each set and to name the empty attributes created in
   * addPersistencyState.
   */
  private Object name;
  /**
   * Holds one of the STATE_ constants, which decides which of addAttr, removeAttr and replaceAttr
   * are meaningful.
   */
  private int state;

  static final int _REMOVE = DirContext.REMOVE_ATTRIBUTE;
  static final int _REPLACE = DirContext.REPLACE_ATTRIBUTE;
  static final int _ADD = DirContext.ADD_ATTRIBUTE;

  /**
   * In STATE_REMOVE_ALL, removeAttr has no values and means every value is deleted; in
   * STATE_ADD_REMOVE, both addAttr and removeAttr hold values.
   */
  static public final int STATE_INITIAL = 0;
  static public final int STATE_REMOVE_ALL = 1;
  static public final int STATE_REPLACE = 2;
  static public final int STATE_ADD = 3;
  static public final int STATE_REMOVE = 4;

  static public final int STATE_ADD_REMOVE = 5;

  /**
   * Survives reset, so STATE_INITIAL can still emit removals in addPersistencyState; it stays null
   * until reset or addPersistencyState sets it.
   */
  private PcdAttributeValueType valueType = null;
  
  private PlAttribute addAttr;
  private PlAttribute removeAttr;
  private PlAttribute replaceAttr;


  /**
   * Constructor that creates a modification state
   * 
   * @param aName         the name of the modified attribute
   * @param replaceAttrs  attributes to be replaced
   * @param addAttrs      attributes to be added
   * @param removeAttrs   attributes to be removed
   */

  public ModifState(Object aName, PlAttributes replaceAttrs, PlAttributes addAttrs,
      PlAttributes removeAttrs) {
    name = aName;
	
    // Read-only attributes are cloned because addValues and removeValues later change these
    // attributes in place.
    if(addAttrs != null){
      addAttr = (PlAttribute) addAttrs.get(name);
      if(addAttr != null && addAttr.getReadOnly()) addAttr = (PlAttribute) addAttr.clone();
    }
    if(removeAttrs != null){
      removeAttr = (PlAttribute) removeAttrs.get(name);
      if(removeAttr != null && removeAttr.getReadOnly()) removeAttr = (PlAttribute) removeAttr.clone();
    }
    if(replaceAttrs != null){
      replaceAttr = (PlAttribute) replaceAttrs.get(name);
      if(replaceAttr != null && replaceAttr.getReadOnly()) replaceAttr = (PlAttribute) replaceAttr.clone();
    }

    // Replace takes priority: if the replace set has the attribute, its add and remove entries do
    // not affect the state.
    if(replaceAttr != null){
      state = STATE_REPLACE;
    } else if(addAttr != null) {
      if (removeAttr != null){
        state = STATE_ADD_REMOVE;
      } else {
        state = STATE_ADD;
      }
    } else if(removeAttr != null) {
      // An empty remove attribute stands for removing the whole attribute rather than particular
      // values.
      if(removeAttr.size() == 0) {
        state = STATE_REMOVE_ALL;
      } else{
        state = STATE_REMOVE;
      }
    } else {
      state = STATE_INITIAL;
    }
  }

  /**
   * Gets the modification state
   *
   *@return an integer representing the modification state
   */

  public int getState() {
    return state;
  }

  public void reset(){
    // The type is taken only while still null, from the first non-null attribute in replace, add,
    // remove order, so later resets keep the first type found.
    if(valueType == null){
      if(replaceAttr != null){
        valueType = replaceAttr.getAttributeValueType();
      } else if(addAttr != null){
        valueType = addAttr.getAttributeValueType();
      } else if(removeAttr != null){
        valueType = removeAttr.getAttributeValueType();
      };
    }
    
    state = STATE_INITIAL;
    removeAttr = null;
    addAttr = null;
    replaceAttr = null;
  }

  /**
   * Apply a single modification to the modification state, possibly
   * changing the attributes.
   */
  public void applyModification(ModificationItem modifItem) {
    // Operations other than the three DirContext codes are ignored, and the attribute must be a
    // PlAttribute or the cast fails.
    int modifOp = modifItem.getModificationOp();
    switch (modifOp){
      case DirContext.REMOVE_ATTRIBUTE:
        applyRemove((PlAttribute) modifItem.getAttribute());
        break;
      case DirContext.ADD_ATTRIBUTE:
        applyAdd((PlAttribute) modifItem.getAttribute());
        break;
      case DirContext.REPLACE_ATTRIBUTE:
        applyReplace((PlAttribute) modifItem.getAttribute());
        break;
      default:
    }
  }

  private void applyRemove(PlAttribute attribute){
    // Removing with no values wipes the attribute, so pending add and replace values are dropped.
    if(attribute.size() == 0){
      state = STATE_REMOVE_ALL;
      addAttr = null;
      replaceAttr = null;
      removeAttr = attribute;
    } else {
      switch(state) {
        // All values are already gone, so removing specific ones changes nothing.
        case STATE_REMOVE_ALL:
          return;
        case STATE_REMOVE:
          addValues(removeAttr, attribute);
          return;          
        // Under replace, removing values just shrinks the replacement set.
        case STATE_REPLACE:
          removeValues(replaceAttr, attribute);
          return;
        // Example: with addAttr {a,b}, removing {b} gives addAttr {a}, removeAttr {b} and
        // STATE_ADD_REMOVE; removing {a,b} instead empties addAttr and gives STATE_REMOVE.
        case STATE_ADD:
          removeValues(addAttr, attribute);
          removeAttr = attribute;
          if(addAttr.size() == 0){
            addAttr = null;
            state = STATE_REMOVE;
          } else {
            state = STATE_ADD_REMOVE;
          }
          return;
        case STATE_ADD_REMOVE:
          removeValues(addAttr, attribute);
          if(addAttr.size() == 0){
            state = STATE_REMOVE;
            addAttr = null;
          }
          // The removed values are recorded even when they cancelled pending adds, so the remove
          // set keeps them as well.
          addValues(removeAttr, attribute);
          return;
        case STATE_INITIAL:
          removeAttr = attribute;
          state = STATE_REMOVE;
      }
    }
  }

  private void applyReplace(PlAttribute attribute){
    // A replace overrides everything before it, so the other pending attributes are discarded.
    replaceAttr = attribute;
    removeAttr = null;
    addAttr = null;
    
    state = STATE_REPLACE;
  }

  private void applyAdd(PlAttribute attribute){
    switch(state) {
      // Removing everything and then adding values is the same as replacing with those values.
      case STATE_REMOVE_ALL:
        state = STATE_REPLACE;
        removeAttr = null;
        replaceAttr = attribute;
        return;
      case STATE_REPLACE:
        addValues(replaceAttr, attribute);
        return;
      case STATE_ADD:
        addValues(addAttr, attribute);
        return;
      // Adding cancels pending removals of the same values; for example, removeAttr {a,b} plus an
      // add of {a} gives removeAttr {b}, addAttr {a} and STATE_ADD_REMOVE.
      case STATE_REMOVE:
        removeValues(removeAttr, attribute);
        addAttr = attribute;
        if(removeAttr.size() == 0){
          removeAttr = null;
          state = STATE_ADD;
        } else {
          state = STATE_ADD_REMOVE;
        }
        return;
      case STATE_ADD_REMOVE:
        removeValues(removeAttr, attribute);
        if(removeAttr.size() == 0){
          state = STATE_ADD;
          removeAttr = null;
        }
        addValues(addAttr, attribute);
        return;
      case STATE_INITIAL:
        addAttr = attribute;
        state = STATE_ADD;
        return;
    }
  }

  private static void addValues(PlAttribute operand, PlAttribute template){
    Enumeration valueEnum = template.getAll();
    while(valueEnum.hasMoreElements()){
      Object obj = valueEnum.nextElement();
      // Locale text pairs are stored through set with their locale instead of being added as plain
      // values.
      if(obj instanceof PlLocaleTextPair){
        PlLocaleTextPair ltp = (PlLocaleTextPair)obj;
        operand.set(ltp.getLocale(),ltp.getText());
      }else{
        operand.add(obj);
      }
    }
  }

  private static void removeValues(PlAttribute operand, PlAttribute template){
    Enumeration valueEnum = template.getAll();
    while(valueEnum.hasMoreElements()){
      operand.remove(valueEnum.nextElement());
    }
  }

  public void addPersistencyState(List addMods, List removeMods, List replaceMods) {
    PlAttributeFactory attrFactory = PlFactory.getInstance().getAttributeFactory();
    // Except for STATE_INITIAL without a known value type, each list gets one item. The set
    // matching the state receives a REPLACE with the held attribute, and the other sets receive a
    // REMOVE of an empty attribute of the same name and type.
    switch (state) {
      case STATE_REPLACE:{
        // Recording the type here lets a later reset keep it after the attributes are cleared.
        valueType = replaceAttr.getAttributeValueType();
        addMods.add(new ModificationItem(DirContext.REMOVE_ATTRIBUTE,attrFactory.createPlAttribute(name,valueType,true)));
        removeMods.add(new ModificationItem(DirContext.REMOVE_ATTRIBUTE,attrFactory.createPlAttribute(name,valueType,true)));
        replaceMods.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE,replaceAttr));

        return;
      }
    case STATE_ADD:{
        valueType = addAttr.getAttributeValueType();
        addMods.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE,addAttr));
        replaceMods.add(new ModificationItem(DirContext.REMOVE_ATTRIBUTE,attrFactory.createPlAttribute(name,valueType,true)));
        removeMods.add(new ModificationItem(DirContext.REMOVE_ATTRIBUTE,attrFactory.createPlAttribute(name,valueType,true)));

        return;
      }
      // For STATE_REMOVE_ALL, removeAttr has no values, so the remove set is replaced by an empty
      // attribute that marks a full removal.
      case STATE_REMOVE_ALL:
      case STATE_REMOVE: {
        valueType = removeAttr.getAttributeValueType();
        addMods.add(new ModificationItem(DirContext.REMOVE_ATTRIBUTE,attrFactory.createPlAttribute(name,valueType,true)));
        replaceMods.add(new ModificationItem(DirContext.REMOVE_ATTRIBUTE,attrFactory.createPlAttribute(name,valueType,true)));

        removeMods.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE,removeAttr));
        return;
      }
      case STATE_ADD_REMOVE: {
        valueType = addAttr.getAttributeValueType();
        replaceMods.add(new ModificationItem(DirContext.REMOVE_ATTRIBUTE,attrFactory.createPlAttribute(name,valueType,true)));

        addMods.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE,addAttr));
        removeMods.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE,removeAttr));
        return;
      }
      case STATE_INITIAL:{
        // When no value type was ever recorded, no items are added to any list.
        if(valueType != null){
          removeMods.add(new ModificationItem(DirContext.REMOVE_ATTRIBUTE,attrFactory.createPlAttribute(name,valueType,true)));
          replaceMods.add(new ModificationItem(DirContext.REMOVE_ATTRIBUTE,attrFactory.createPlAttribute(name,valueType,true)));

          addMods.add(new ModificationItem(DirContext.REMOVE_ATTRIBUTE,attrFactory.createPlAttribute(name,valueType,true)));
          return;
        }
      }
    }
  }
}// class ModifState
