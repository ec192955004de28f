/*
 * Wraps an IUser for a dynamic proxy so that it always reports itself as authenticated. invoke
 * picks a branch by method name, matched ignoring case. isAuthenticated is answered with true and
 * never reaches the user. setTransientAttribute, equals and hashCode go straight to the wrapped
 * user. Every other call goes through callOtherMethod, which uses reflection to find and call the
 * method with the same name and parameter types on the user's class.
 */
package com.torberel.portal.security.usermanagement;

import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.util.IUMTrace;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.security.Principal;

/**
 * Invocation handler that wraps a user: the user is always reported as
 * authenticated, and all other calls are forwarded to the wrapped user object
 * 
 */
class WrappedUserInvocationHandler implements InvocationHandler {

    private static IUMTrace mTrace = InternalUMFactory.getTrace("$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core_ep5/java/com/torberel/portal/security/usermanagement/ServiceUserFactoryImpl.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)");

    /**
     * The wrapped target that every forwarded call reaches; it is set only by the constructor.
     */
    IUser _user;

    public WrappedUserInvocationHandler(IUser user) {
        _user = user;
    }

    /**
     * This method is called for every method of the proxied interface
     */
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

        // This branch ignores the arguments, and no other method named isAuthenticated, in any
        // letter case, reaches the user.
        if (method.getName().equalsIgnoreCase("isAuthenticated")) {
            return new Boolean(true);
        }
        else if (method.getName().equalsIgnoreCase("setTransientAttribute")) {
            // Both the key and the value must be non-null; otherwise the arguments are written
            // into the message of a UserManagementException.
            if (args != null && args[0] != null && args[1] != null) {
                String key = (String) args[0];
                Object obj = args[1];
                _user.setTransientAttribute(key, obj);
                if (mTrace.beInfo())
                    mTrace.infoT("invoke setTransientAttribute", "return null");
                return null;
            } else {
                StringBuffer buf = new StringBuffer();
                buf.append("transient attributes not set for user: ").append(_user);
                for (int i = 0; i < args.length; i++)
                    buf.append(" ex argType: ").append(i).append(": ").append(args[i]);
                String msgError = buf.toString();
                mTrace.infoT("invoke", msgError);
                throw new UserManagementException(msgError);
            }
        } else if (method.getName().equalsIgnoreCase("equals")) {
            boolean rc = false;
            if (args != null && args[0] != null) {
                Object obj = args[0];
                // The wrapped user, cast to Principal, decides equality, so the proxy compares
                // exactly as the user it wraps.
                rc = ((Principal) _user).equals(obj);
                if (mTrace.beInfo())
                    mTrace.infoT("invoke equals", new StringBuffer().append("return ").append(rc).toString());
                return new Boolean(rc);
            } else {
                StringBuffer buf = new StringBuffer();
                buf.append("equals object not set for user: ").append(_user);
                for (int i = 0; i < args.length; i++)
                    buf.append(" ex argType: ").append(i).append(": ").append(args[i]);
                String msgError = buf.toString();
                mTrace.infoT("invoke", msgError);
                throw new UserManagementException(msgError);
            }
        } else if (method.getName().equalsIgnoreCase("hashCode")) {
            // Uses the user's hash so that hashCode stays consistent with the forwarded equals.
            return new Integer(_user.hashCode());
        } else {
            return callOtherMethod(method, args);
        }

    }

    /**
     * The target method is looked up by the parameter types of the proxied method among the
     * public methods of the user's class, including inherited ones.
     */
    private Object callOtherMethod(Method method, Object[] args) throws Throwable {
        Method iuserMethod = null;
        Class[] argTypes = null;
        if (args != null) {
            // The declared parameter types of the proxied method are used, not the runtime classes
            // of the arguments, so getMethod finds the exact signature. For example, a String
            // passed to a parameter declared as Object makes the lookup ask for (Object).
            argTypes = new Class[args.length];
            for (int i = 0; i < args.length; i++) {
                argTypes[i] = method.getParameterTypes()[i];
            }
        } else
            argTypes = new Class[0];
        try {
            iuserMethod = _user.getClass().getMethod(method.getName(), argTypes);
            // If the target method throws, reflection wraps its exception in an
            // InvocationTargetException.
            return iuserMethod.invoke(_user, args);
        } catch (NoSuchMethodException ex) {
            // A user class without a matching public method causes a UserManagementException that
            // names the method and each parameter type.
            StringBuffer buf = new StringBuffer();
            buf.append("Exception for user ").append(_user).append(" method ").append(method.getName()).append(" ex: ").append(
                    ex.getMessage());
            if (args != null) {
                for (int i = 0; i < args.length; i++)
                    buf.append(" ex argType: ").append(i).append(": ").append(argTypes[i].getName());
            }
            String msgError = buf.toString();
            mTrace.infoT("invoke", msgError, ex);
            throw new UserManagementException(msgError);
        }
    }
}
