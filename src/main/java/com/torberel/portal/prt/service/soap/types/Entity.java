/*
 * Validates one name token, requiring a first character that is a letter or underscore and NCName
 * characters after it, as judged by CharTypeSolver.
 */
package com.torberel.portal.prt.service.soap.types;

import com.torberel.portal.prt.service.soap.util.CharTypeSolver;

public class Entity{

    private String mm_content = null;
    private String mm_entity = null;

    /**
     * Null or empty input is rejected before any character is read, so charAt(0) below cannot
     * fail.
     */
    public Entity(String s){
        if (s == null || s.length() == 0){
            throw new IllegalArgumentException("Lexical Representation Error: Representation of Entity cannot be empty");
        }
        mm_content = s;
        if (!CharTypeSolver.isLetter(s.charAt(0)) && (s.charAt(0) != '_')){
            throw new IllegalArgumentException("Lexical Representation Error: First char must be (Letter | '_')");
        }
        else if (s.length() > 1){
            for (int i = 1; i < s.length(); i++){
                if (!CharTypeSolver.isNCNameChar(s.charAt(i))){
                    throw new IllegalArgumentException("Lexical Representation Error: All the following chars  must be of type NCNameChar");
                }
            }
        }
        // mm_entity is set only after all checks pass, so getRepresentation returns an empty
        // string only if setEntity later stores null.
        mm_entity = s;
    }

    public String getRepresentation(){
        String res = "";
        if (mm_entity != null){
            res += mm_entity;
        }
        return res;
    }

    public String getContent(){
        return mm_content;
    }

    public String getEntity(){
        return mm_entity;
    }

    public void setContent(String value){
        mm_content = value;
    }

    public void setEntity(String value){
        mm_entity = value;
    }
}
