/*
 * Stand-in for the change-recording service's API (com.sap.tc.di.cr.crService), which no registry
 * serves. Makes users and keys; keys are equal by class and value.
 */
package com.sap.tc.di.cr.crService.api.entities;

import com.sap.tc.di.cr.crService.api.entities.keys.IChangeListKey;
import com.sap.tc.di.cr.crService.api.entities.keys.IChangeOperationKey;
import com.sap.tc.di.cr.crService.api.entities.keys.IObjectKey;
import com.sap.tc.di.cr.crService.api.team.IUser;

public final class PublicEntityFactory {

    private PublicEntityFactory() {
    }

    private static class Value {
        private final String value;

        Value(String value) {
            this.value = value;
        }

        public String getKeyValue() {
            return value;
        }

        public String getName() {
            return value;
        }

        public boolean equals(Object other) {
            return other != null && other.getClass() == getClass() && ((Value) other).value.equals(value);
        }

        public int hashCode() {
            return value.hashCode();
        }

        public String toString() {
            return value;
        }
    }

    private static class ObjectKey extends Value implements IObjectKey {
        ObjectKey(String value) {
            super(value);
        }
    }

    private static class ChangeListKey extends Value implements IChangeListKey {
        ChangeListKey(String value) {
            super(value);
        }
    }

    private static class ChangeOperationKey extends Value implements IChangeOperationKey {
        ChangeOperationKey(String value) {
            super(value);
        }
    }

    private static class User extends Value implements IUser {
        User(String value) {
            super(value);
        }
    }

    public static IUser createUser(String name) {
        return new User(name);
    }

    public static IObjectKey createObjectKey(String name) {
        return new ObjectKey(name);
    }

    public static IChangeListKey createChangelistKey(String id) {
        return new ChangeListKey(id);
    }

    public static IChangeOperationKey createChangeOperationKey(String id) {
        return new ChangeOperationKey(id);
    }
}
