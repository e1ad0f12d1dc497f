/*
 * Ranks indexed stacks ascending by their item's daysRemaining; equal days return zero, which
 * leaves the order of ties to whatever sort uses this comparator.
 */
package com.belreria.generationisle

import com.belreria.generationisle.data.ItemStack

import kotlin.comparisons.compareValues

object FifoIndexedDaysComparator2 : Comparator<IndexedValue<ItemStack>> {
      override fun compare(a: IndexedValue<ItemStack>, b: IndexedValue<ItemStack>): Int {
        return compareValues(a.value.item.daysRemaining, b.value.item.daysRemaining)
      }
    }
