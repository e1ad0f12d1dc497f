/*
 * Orders stacks ascending by their item's daysRemaining, so the smallest value comes first; ties
 * return 0.
 */
package com.belreria.generationisle

import com.belreria.generationisle.data.ItemStack

import kotlin.comparisons.compareValues

object StorageBoxTakeComparator : Comparator<ItemStack> {
        override fun compare(a: ItemStack, b: ItemStack): Int {
          return compareValues(a.item.daysRemaining, b.item.daysRemaining)
        }
      }
