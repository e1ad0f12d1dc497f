/*
 * Orders indexed item stacks by their item's daysRemaining, smallest first; the stored index is
 * never consulted, so ties compare as equal.
 */
package com.belreria.generationisle

import com.belreria.generationisle.data.ItemStack

import kotlin.comparisons.compareValues

object FifoIndexedDaysComparator1 : Comparator<IndexedValue<ItemStack>> {
      override fun compare(a: IndexedValue<ItemStack>, b: IndexedValue<ItemStack>): Int {
        return compareValues(a.value.item.daysRemaining, b.value.item.daysRemaining)
      }
    }
