/*
 * Empty class with no fields or methods; only the type exists.
 */
package com.torvetec.lib.form.widget;

public final class SpacerNode {
}
