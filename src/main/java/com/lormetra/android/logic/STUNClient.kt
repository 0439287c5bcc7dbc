package com.lormetra.android.logic
