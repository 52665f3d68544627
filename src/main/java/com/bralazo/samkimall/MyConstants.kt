/*
 * Holds the landing-page address loaded whenever no usable link arrives.
 */
package com.bralazo.samkimall

class MyConstants {
   companion object {
      const val SERVER_URL = "https://www.store.example/member/landing"
   }
}
