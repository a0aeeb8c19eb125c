package com.brarorex.barista.integration
