/*
 * Two-value choice of header layout, PLAIN or BANDED, used by CustomTemplateStyle.
 */
package com.norvolio.smarttools.inv

enum class HeaderLayout { PLAIN, BANDED }
