/*
 * type stays null until set, and subclasses add their own fields.
 */
package com.melrolin.models.playerfm;

/**
 * Base of every resource the directory sends; "type" picks the class in TypeableResourceGsonAdapter.
 */
public class TypeableResource {
	public String type;
}
