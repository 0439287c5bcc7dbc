package com.lormetra.android.data
