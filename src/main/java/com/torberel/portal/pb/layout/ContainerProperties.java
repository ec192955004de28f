/*
 * Reads per-container layout attributes from the layout profile, where mm_contId names the profile
 * property that holds the container's attributes. Each call reads the value fresh and applies a
 * default when it is missing.
 */
package com.torberel.portal.pb.layout;

import com.torberel.portal.pb.layout.containerdef.ContainerOrientation;
import com.torberel.portal.prt.component.IPortalComponentProfile;

public class ContainerProperties {
  private IPortalComponentProfile mm_layoutProfile;
  private String mm_contId;
  private ContainerOrientation mm_containerOrientation;
  
  public ContainerProperties(String contId, IPortalComponentProfile layoutProfile) {
    mm_layoutProfile = layoutProfile;
    mm_contId = contId;
  }
  
  public ContainerOrientation getOrientation() {
    String orientation = mm_layoutProfile.getPropertyAttribute(mm_contId, "orientation"); // $NON-NLS-1$
    if(orientation == null){
      // A missing orientation attribute defaults to VERTICAL.
      return ContainerOrientation.VERTICAL;
    }
    return ContainerOrientation.getEnumByString(orientation);
  }

  public String getDesignClass() {
    String designClass = mm_layoutProfile.getPropertyAttribute(mm_contId, "designClass");  // $NON-NLS-1$
    // A missing design class and an empty one are both reported as null, so callers only need to
    // test for null.
    if(designClass == null || designClass.equals("")){
      return null;
    }
    return designClass;
  }
}
