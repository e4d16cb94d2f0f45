/*
 * Chooses between the two button size presets that DsButton supports.
 */
package com.cynoren.dshmobile.ui.components

enum class DsButtonSize { Normal, Small }
