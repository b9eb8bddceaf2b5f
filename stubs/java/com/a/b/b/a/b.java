package com.a.b.b.a;

/**
 * Stand-in for the navigation drawer library's clickable (primary) drawer item interface.
 */
public interface b extends a {
}
