/*
 * Declares an empty public class with no fields, methods or explicit constructors.
 */
package com.allara.app;

public class DataBindingTriggerClass {}
