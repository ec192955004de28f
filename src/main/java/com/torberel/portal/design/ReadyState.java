/*
 * Keeps a fixed, ordered series of ready states and moves from one state to the next. Each
 * constructor adds its instance to a shared sorted set keyed by order, and getNextState walks that
 * set to find the successor, ending at COMPLETED.
 */
package com.torberel.portal.design;

import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

public class ReadyState
{
    /**
     * Declared before the constants so the set already exists when each constructor adds itself to
     * it.
     */
    private static final SortedSet states = new TreeSet(new Comparator()
    {
        public int compare(Object o1, Object o2)
        {
            int state1 = ((ReadyState) o1).getOrder();
            int state2 = ((ReadyState) o2).getOrder();

            // Two states with the same order are refused, so a duplicate order value fails class
            // initialisation. The set also compares a state with itself, which is allowed.
            if (state1 == state2 && o1 != o2)
            {
                throw new IllegalStateException(
                        "Same state cannot occure more than on times.");
            }
            return state1 - state2;
        }
    });

    public static final ReadyState UNINITIALIZED = new ReadyState(0,
            "uninitialized");

    public static final ReadyState LOADING = new ReadyState(1, "loading");

    public static final ReadyState COMPLETED = new ReadyState(2, "completed");

    private final int order;

    private final String name;

    private ReadyState(int order, String name)
    {
        this.order = order;
        this.name = name;
        states.add(this);
    }

    private int getOrder()
    {
        return order;
    }

    /**
     * Returns the state whose order follows the given one, e.g. UNINITIALIZED (0) gives LOADING
     * (1) and LOADING gives COMPLETED (2); COMPLETED maps to itself.
     */
    static ReadyState getNextState(ReadyState state)
    {

        if (state == COMPLETED)
        {
            return COMPLETED;
        }

        Iterator it = states.iterator();

        while (it.hasNext())
        {
            ReadyState currentReadyState = (ReadyState) it.next();

            // The hasNext check stops the last state in the set from reading past the end.
            if (currentReadyState == state && it.hasNext())
            {
                return (ReadyState) it.next();
            }
        }

        // Reached when the given state is not one of the registered instances, for example null.
        throw new IllegalStateException("cannot resolve readystate");

    }

    public boolean equals(Object otherObject)
    {
        if (otherObject instanceof ReadyState)
        {
            // Equality and hashCode use only the order, matching the set's comparator.
            return this.getOrder() == ((ReadyState) otherObject).getOrder();
        }
        else
        {
            return false;
        }
    }

    public int hashCode()
    {
        return getOrder();
    }

    public String toString()
    {
        return name;
    }

}
