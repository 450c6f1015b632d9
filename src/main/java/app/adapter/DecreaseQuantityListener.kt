/*
 * Handles a tap on a price row's minus button by asking the hosting activity, through its
 * handleSelection method, to take one unit away, and changes the row's stored count and views only
 * inside the host's success or completion callback. The host is one of three activity classes, and
 * each branch repeats the same nested sequence using that class's callback type. When the count
 * reaches zero, the row switches back to its add button and wires that button, and after a re-add
 * fresh plus and minus listeners, each with further nested handleSelection calls. Each step reads
 * and writes adapter.data[position] and the views held by holder.
 */
package app.adapter

import android.view.View
import com.sf.swipefood.Activity.CartActivity
import com.sf.swipefood.Activity.ItemListActivity
import com.sf.swipefood.Activity.MainActivity

/**
 * position and holder are captured when the listener is built; every nested callback below reads
 * adapter.data[position] at the moment it runs and writes into this same holder's views.
 */
class DecreaseQuantityListener(val adapter: PriceAdapter, val position: Int, val holder: PriceAdapter.PriceViewHolder) : View.OnClickListener {
    /**
     * Host dispatch compares javaClass for equality rather than using is, so only those exact
     * classes count as MainActivity or ItemListActivity; any other host reaches the final branch
     * and is cast to CartActivity.
     */
    override fun onClick(v: View) {
        // Action "2" removes one unit; at zero the add button comes back and rewires the quantity controls
        if (adapter.activity.javaClass == MainActivity::class.java) {
            (adapter.activity as MainActivity).handleSelection(
                adapter.itemId,
                adapter.data[position].parama,
                "2",
                object : MainActivity.OnSuccessCallback {
                    // Runs only when MainActivity invokes this callback for action "2"; nothing in
                    // the row's data or views is touched before that point.
                    override fun onSuccess() {
                        // paramf holds the count as a decimal string, so it is parsed, decremented
                        // and written back as text; for example, "3" becomes "2" and the label
                        // shows 2.
                        adapter.data[position].paramf = (adapter.data[position].paramf.toInt() - 1).toString()
                        holder.quantityText.text = adapter.data[position].paramf
                        // Reaching zero ("1" minus one) switches the row from the quantity stepper
                        // back to the add button.
                        if (adapter.data[position].paramf.toInt() == 0) {
                            // paramf is cleared to null rather than kept as "0", which is why the
                            // re-add handler below assigns the literal "1" instead of parsing and
                            // incrementing.
                            adapter.data[position].paramf = null
                            // addText and addLayout are toggled as a pair, so only one of the two
                            // controls is visible at a time.
                            holder.addText.visibility = View.VISIBLE
                            holder.addLayout.visibility = View.GONE
                            // Installs a new add handler in place of whatever addText had. It
                            // stays installed after later drops to zero, because the nested minus
                            // handler below only toggles visibility and animates and never sets
                            // addText's listener again.
                            holder.addText.setOnClickListener(object : View.OnClickListener {
                                override fun onClick(v: View) {
                                    (adapter.activity as MainActivity).handleSelection(
                                        adapter.itemId,
                                        adapter.data[position].parama,
                                        "1",
                                        object : MainActivity.OnSuccessCallback {
                                            // Runs once MainActivity accepts action "1" for the
                                            // item being added back.
                                            override fun onSuccess() {
                                                // The count restarts at "1" by assignment because
                                                // paramf is null at this point and cannot be parsed.
                                                adapter.data[position].paramf = "1"
                                                // Reverses the zero-state toggle so the stepper
                                                // shows again with 1 in the label.
                                                holder.addText.visibility = View.GONE
                                                holder.addLayout.visibility = View.VISIBLE
                                                holder.quantityText.text = adapter.data[position].paramf
                                                // setOnClickListener replaces the plus and minus
                                                // handlers the buttons had, so from here they use
                                                // these nested handlers, bound to the same host,
                                                // item and position.
                                                holder.plusQuantityButton.setOnClickListener(object : View.OnClickListener {
                                                    override fun onClick(v: View) {
                                                        (adapter.activity as MainActivity).handleSelection(
                                                            adapter.itemId,
                                                            adapter.data[position].parama,
                                                            "1",
                                                            object : MainActivity.OnSuccessCallback {
                                                                override fun onSuccess() {
                                                                    // Same increment as IncreaseQuantityListener: after
                                                                    // the host's success "1" becomes "2", then "3" on
                                                                    // the next tap.
                                                                    adapter.data[position].paramf = (adapter.data[position].paramf.toInt() + 1).toString()
                                                                    holder.quantityText.text = adapter.data[position].paramf
                                                                }
                                                            },
                                                            null
                                                        )
                                                    }
                                                })
                                                // Mirrors the outer minus flow for the re-added item
                                                // and also sends action "2" through handleSelection.
                                                holder.minusQuantityButton.setOnClickListener(object : View.OnClickListener {
                                                    override fun onClick(v: View) {
                                                        (adapter.activity as MainActivity).handleSelection(
                                                            adapter.itemId,
                                                            adapter.data[position].parama,
                                                            "2",
                                                            object : MainActivity.OnSuccessCallback {
                                                                override fun onSuccess() {
                                                                    // Decrements only after success; "2" becomes "1",
                                                                    // and one more tap gives "0", which takes the branch
                                                                    // below.
                                                                    adapter.data[position].paramf = (adapter.data[position].paramf.toInt() - 1).toString()
                                                                    holder.quantityText.text = adapter.data[position].paramf
                                                                    if (adapter.data[position].paramf.toInt() == 0) {
                                                                        // Cleared to null again, so a later tap on addText
                                                                        // goes back through the add handler installed above
                                                                        // and restarts at "1".
                                                                        adapter.data[position].paramf = null
                                                                        holder.addText.visibility = View.VISIBLE
                                                                        holder.addLayout.visibility = View.GONE
                                                                        // Only this nested zero branch calls
                                                                        // adapter.animateScale on addText with 2f and 1f;
                                                                        // the outer zero branch shows the add button without
                                                                        // it.
                                                                        adapter.animateScale(holder.addText, 2f, 1f)
                                                                    }
                                                                }
                                                            },
                                                            null
                                                        )
                                                    }
                                                })
                                            }
                                        },
                                        null
                                    )
                                }
                            })
                        }
                    }
                },
                null
            )
        } else if (adapter.activity.javaClass == ItemListActivity::class.java) {
            (adapter.activity as ItemListActivity).handleSelection(adapter.itemId, adapter.data[position].parama, "2",
                object : ItemListActivity.SuccessCallback {
                    // Same flow as the MainActivity branch, through handleSelection and
                    // ItemListActivity.SuccessCallback.
                    override fun onSuccess() {
                        // Decrement happens only inside ItemListActivity's SuccessCallback; "2"
                        // becomes "1" and the label follows.
                        adapter.data[position].paramf = (adapter.data[position].paramf.toInt() - 1).toString()
                        holder.quantityText.text = adapter.data[position].paramf
                        // At "0" the row reverts to the add button, with the same null-reset rule
                        // as the MainActivity branch.
                        if (adapter.data[position].paramf.toInt() == 0) {
                            adapter.data[position].paramf = null
                            holder.addText.visibility = View.VISIBLE
                            holder.addLayout.visibility = View.GONE
                            // Replaces addText's handler with one that calls
                            // ItemListActivity.handleSelection with action "1".
                            holder.addText.setOnClickListener(object : View.OnClickListener {
                                override fun onClick(v: View) {
                                    (adapter.activity as ItemListActivity).handleSelection(adapter.itemId, adapter.data[position].parama, "1",
                                        object : ItemListActivity.SuccessCallback {
                                            override fun onSuccess() {
                                                // Assigned directly as "1" because paramf was set to
                                                // null when the count hit zero.
                                                adapter.data[position].paramf = "1"
                                                holder.addText.visibility = View.GONE
                                                holder.addLayout.visibility = View.VISIBLE
                                                holder.quantityText.text = adapter.data[position].paramf
                                                // The plus handler installed here increments from
                                                // the restarted count; after one tap "1" becomes
                                                // "2".
                                                holder.plusQuantityButton.setOnClickListener(object : View.OnClickListener {
                                                    override fun onClick(v: View) {
                                                        (adapter.activity as ItemListActivity).handleSelection(adapter.itemId, adapter.data[position].parama, "1",
                                                            object : ItemListActivity.SuccessCallback {
                                                                override fun onSuccess() {
                                                                    adapter.data[position].paramf = (adapter.data[position].paramf.toInt() + 1).toString()
                                                                    holder.quantityText.text = adapter.data[position].paramf
                                                                }
                                                            },
                                                            null
                                                        )
                                                    }
                                                })
                                                // The minus handler installed here takes the count
                                                // down and, at zero, hides the stepper again without
                                                // rewiring addText.
                                                holder.minusQuantityButton.setOnClickListener(object : View.OnClickListener {
                                                    override fun onClick(v: View) {
                                                        (adapter.activity as ItemListActivity).handleSelection(adapter.itemId, adapter.data[position].parama, "2",
                                                            object : ItemListActivity.SuccessCallback {
                                                                override fun onSuccess() {
                                                                    adapter.data[position].paramf = (adapter.data[position].paramf.toInt() - 1).toString()
                                                                    holder.quantityText.text = adapter.data[position].paramf
                                                                    // "1" minus one gives "0", so the row switches back
                                                                    // to the add button and paramf becomes null.
                                                                    if (adapter.data[position].paramf.toInt() == 0) {
                                                                        adapter.data[position].paramf = null
                                                                        holder.addText.visibility = View.VISIBLE
                                                                        holder.addLayout.visibility = View.GONE
                                                                        // Plays the same 2f to 1f animateScale call on
                                                                        // addText as the nested MainActivity path.
                                                                        adapter.animateScale(holder.addText, 2f, 1f)
                                                                    }
                                                                }
                                                            },
                                                            null
                                                        )
                                                    }
                                                })
                                            }
                                        },
                                        null
                                    )
                                }
                            })
                        }
                    }
                },
                null
            )
        } else {
            (adapter.activity as CartActivity).handleSelection(
                adapter.itemId, adapter.data[position].parama, "2",
                object : CartActivity.CompletionCallback {
                    // Same flow again for a CartActivity host, using handleSelection and onComplete.
                    override fun onComplete() {
                        // Cart hosts report through onComplete rather than onSuccess; the count
                        // update is the same string parse, decrement and write back.
                        adapter.data[position].paramf = (adapter.data[position].paramf.toInt() - 1).toString()
                        holder.quantityText.text = adapter.data[position].paramf
                        // Reaching "0" here clears paramf and swaps the stepper for the add
                        // button, as in the other two branches.
                        if (adapter.data[position].paramf.toInt() == 0) {
                            adapter.data[position].paramf = null
                            holder.addText.visibility = View.VISIBLE
                            holder.addLayout.visibility = View.GONE
                            // The re-add handler is bound to CartActivity, so every later add,
                            // plus and minus tap on this row goes through the cart's
                            // handleSelection.
                            holder.addText.setOnClickListener(object : View.OnClickListener {
                                override fun onClick(v: View) {
                                    (adapter.activity as CartActivity).handleSelection(adapter.itemId, adapter.data[position].parama, "1",
                                        object : CartActivity.CompletionCallback {
                                            override fun onComplete() {
                                                // Count restarts at "1" by assignment because paramf
                                                // was cleared to null.
                                                adapter.data[position].paramf = "1"
                                                holder.addText.visibility = View.GONE
                                                holder.addLayout.visibility = View.VISIBLE
                                                holder.quantityText.text = adapter.data[position].paramf
                                                // Rebinds the plus button to a cart-specific handler
                                                // that adds one unit per completed request.
                                                holder.plusQuantityButton.setOnClickListener(object : View.OnClickListener {
                                                    override fun onClick(v: View) {
                                                        (adapter.activity as CartActivity).handleSelection(adapter.itemId, adapter.data[position].parama, "1",
                                                            object : CartActivity.CompletionCallback {
                                                                override fun onComplete() {
                                                                    // Parsed and incremented after onComplete; "1"
                                                                    // becomes "2".
                                                                    adapter.data[position].paramf = (adapter.data[position].paramf.toInt() + 1).toString()
                                                                    holder.quantityText.text = adapter.data[position].paramf
                                                                }
                                                            },
                                                            null
                                                        )
                                                    }
                                                })
                                                // Rebinds the minus button to a cart-specific
                                                // handler with the same zero handling as above.
                                                holder.minusQuantityButton.setOnClickListener(object : View.OnClickListener {
                                                    override fun onClick(v: View) {
                                                        (adapter.activity as CartActivity).handleSelection(adapter.itemId, adapter.data[position].parama, "2",
                                                            object : CartActivity.CompletionCallback {
                                                                override fun onComplete() {
                                                                    // Decrement after onComplete; "2" becomes "1", and
                                                                    // the next tap gives "0".
                                                                    adapter.data[position].paramf = (adapter.data[position].paramf.toInt() - 1).toString()
                                                                    holder.quantityText.text = adapter.data[position].paramf
                                                                    if (adapter.data[position].paramf.toInt() == 0) {
                                                                        // At zero the count is cleared to null, and the add
                                                                        // button from the earlier re-add handler becomes
                                                                        // visible again.
                                                                        adapter.data[position].paramf = null
                                                                        holder.addText.visibility = View.VISIBLE
                                                                        holder.addLayout.visibility = View.GONE
                                                                        // Same animateScale call on addText, from 2f to 1f,
                                                                        // as the other nested zero branches.
                                                                        adapter.animateScale(holder.addText, 2f, 1f)
                                                                    }
                                                                }
                                                            },
                                                            null
                                                        )
                                                    }
                                                })
                                            }
                                        },
                                        null
                                    )
                                }
                            })
                        }
                    }
                },
                null
            )
        }
    }
}
