/*
 * Parses a space-separated list of entity names into Entity objects and joins them back with
 * getRepresentation.
 */
package com.torberel.portal.prt.service.soap.types;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class Entities{
    private String mm_content = null;
    private ArrayList mm_entityList = null;

    /**
     * Null or text made only of spaces is rejected; each token becomes an Entity, whose
     * constructor throws on an invalid name, so one bad token fails the whole list.
     */
    public Entities(String s){
        String errorEntitesEmpty = "Lexical Representation Error: ENTITIES  must have at least one ENTITY";
        if (s == null){
            throw new IllegalArgumentException(errorEntitesEmpty);
        }
        mm_content = s;
        StringTokenizer stk = new StringTokenizer(s, " ");
        if (stk.countTokens() == 0){
           throw new IllegalArgumentException(errorEntitesEmpty);
        }
        mm_entityList = new ArrayList();

        while (stk.hasMoreTokens()){
            mm_entityList.add(new Entity(stk.nextToken()));
        }
    }

    /**
     * Every entity is followed by a space, including the last: tokens a and b give "a b ".
     */
    public String getRepresentation(){
        String res = "";
        if (mm_entityList.size() > 0){
            for (int i = 0; i < mm_entityList.size(); i++){
                res += ((Entity) mm_entityList.get(i)).getRepresentation() + " ";
            }
        }
        return res;
    }

    public String getContent(){
        return mm_content;
    }

    public ArrayList getEntityList(){
        return mm_entityList;
    }

    public void setContent(String value){
        mm_content = value;
    }

    public void setEntityList(ArrayList list){
        mm_entityList = list;
    }
}
