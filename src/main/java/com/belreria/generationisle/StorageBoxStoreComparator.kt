/*
 * Sorts item stacks by their item's daysRemaining, smallest first; equal values compare as zero.
 */
package com.belreria.generationisle

import com.belreria.generationisle.data.ItemStack

import kotlin.comparisons.compareValues

object StorageBoxStoreComparator : Comparator<ItemStack> {
      override fun compare(a: ItemStack, b: ItemStack): Int {
        return compareValues(a.item.daysRemaining, b.item.daysRemaining)
      }
    }
