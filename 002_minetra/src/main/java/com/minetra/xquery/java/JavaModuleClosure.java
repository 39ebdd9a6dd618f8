/*
 * Declares a public class with no members of its own.
 */
package com.minetra.xquery.java;

public class JavaModuleClosure
{
}
