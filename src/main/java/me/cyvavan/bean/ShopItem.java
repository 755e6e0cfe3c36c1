/*
 * Empty class with no fields or methods, so it carries no data.
 */
package me.cyvavan.bean;

public class ShopItem {

}
