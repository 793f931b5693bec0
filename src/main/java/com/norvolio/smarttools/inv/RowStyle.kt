/*
 * Table row styles for custom templates, stored by name.
 */
package com.norvolio.smarttools.inv

enum class RowStyle { PLAIN, ZEBRA }
