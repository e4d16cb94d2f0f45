package com.cynoren.dshmobile.core.wire.dto

// Settings service
