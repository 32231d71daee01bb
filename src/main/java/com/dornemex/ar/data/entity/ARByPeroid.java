/*
 * Declares an empty class with no fields or methods.
 */
package com.dornemex.ar.data.entity;

public class ARByPeroid {

}
