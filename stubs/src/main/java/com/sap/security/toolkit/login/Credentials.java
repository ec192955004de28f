/*
 * Stand-in for the user-management API's logon toolkit (com.sap.security.toolkit.login), which no registry serves: only the members the project calls.
 * The logon fields a back-end system asks for.
 */
package com.sap.security.toolkit.login;

public class Credentials {
    private final Element[] elements;

    public Credentials(Element[] elements) {
        this.elements = elements;
    }

    public Element[] getElements() {
        return elements;
    }

    /** One logon field: its name, the alias of its form field, its prompt, its type ("text", "password", "choice") and choices. */
    public static class Element {
        private final String name;
        private final String alias;
        private final String prompt;
        private final String type;
        private final String[] choices;

        public Element(String name, String alias, String prompt, String type, String[] choices) {
            this.name = name;
            this.alias = alias;
            this.prompt = prompt;
            this.type = type;
            this.choices = choices;
        }

        public String getName() {
            return name;
        }

        public String getAlias() {
            return alias;
        }

        public String getPrompt() {
            return prompt;
        }

        public String getType() {
            return type;
        }

        public String[] getChoices() {
            return choices;
        }
    }
}
