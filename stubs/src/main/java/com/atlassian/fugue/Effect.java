/*
 * Replacement, written for this suite, of the functional library's side effect on a value (a
 * library that no registry serves).
 */
package com.atlassian.fugue;

public interface Effect<A>
{
    void apply(A a);
}
