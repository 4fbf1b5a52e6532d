/*
 * Keeps the active bosses in a hand-built doubly linked list and updates, draws and disposes them
 * in list order. update() unlinks each boss once isGoodAndDead() reports true, adds it to
 * per-cause totals and flags that a removal happened. removeBoss() unlinks one given boss and
 * removes its bodies. Every linked node holds a non-null boss, because a node's boss is cleared
 * only when that node is unlinked.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Rectangle;

public class BossList {
    /**
     * Head of the list, null when the list is empty.
     */
    BossNode root;
    private int numFellIntoAbyss;
    private int numDismembered;
    private int numDecapitated;
    private int numObliterated;
    private int numBuildingBlocksHit;
    private int numNpcsHit;
    /**
     * True if the latest update() call removed at least one boss.
     */
    private boolean removedOne;
    
    /**
     * A new boss goes right after the root, not at the end, so adding A, B and C gives the order
     * A, C, B.
     */
    public void add(Boss boss) {
        
        if( root == null) { // first boss to be added to the linked list
            root = new BossNode(boss);
        }
        else { // insert new node right after root
            BossNode next = root.next;
            BossNode newBossNode = new BossNode(boss);
            newBossNode.prev = root;
            root.next = newBossNode;
            newBossNode.next = next;
            if(next != null) {
                next.prev = newBossNode;
            }
        }
    }
    
    /**
     * Walks the list and prints to standard error the position of the first node with a null boss,
     * then the total node count.
     */
    private void checkListItegrity() {
        BossNode currentBossNode = root;
        int i=0;
        while( currentBossNode != null) {
            ++i;
            if(currentBossNode.boss == null) {
                System.err.println("Found error at " + i);
                break;
            }
            currentBossNode = currentBossNode.next;
        }
        System.err.println("numNodes " + i);
    }
    
    /**
     * Unlinks the first node holding this exact boss, then removes that boss's bodies; an empty
     * list or a boss not in the list changes nothing.
     */
    public void removeBoss(Boss boss) {
        if(root == null) {
            return;
        }

        BossNode currentBossNode = root;
        while(currentBossNode != null) {
            if(currentBossNode.boss != boss ) {
                currentBossNode = currentBossNode.next;
                continue;
            }
            
            // Removing the root also covers a single-node list, where root becomes null.
            if(currentBossNode.prev == null) { // first root node
                root = currentBossNode.next;
                if(root != null) {
                    root.prev=null;
                }
                currentBossNode.boss = null;
            }
            else if(currentBossNode.next == null) { // last node
                currentBossNode.prev.next = null;
                currentBossNode.prev = null;
                currentBossNode.boss = null;
            }
            else { // node in middle
                BossNode next = currentBossNode.next;
                next.prev = currentBossNode.prev;
                // next.prev is now the previous node, so this links that node forward past the
                // removed one.
                next.prev.next = next;
                currentBossNode.prev = null;
                currentBossNode.boss = null;
            }
            boss.removeBodies();
            break;
        }
    }

    public void update(float delta, Rectangle playerRectangle) {
        if(root == null) {
            return;
        }

        BossNode currentBossNode = root;
        removedOne = false;
        
        while(currentBossNode != null) {
            Boss boss = currentBossNode.boss;
            boss.update(delta, playerRectangle);
            
            // A finished boss adds to every cause it reports, so one boss can raise several
            // totals.
            if(boss.isGoodAndDead()) {

                if(boss.fellIntoAbyss) ++numFellIntoAbyss;
                if(boss.isDecapitated()) ++numDecapitated;
                if(boss.isDismembered()) ++numDismembered;
                if(boss.isOblitherated()) ++numObliterated;
                if(boss.isBuildingBlockHit()) ++numBuildingBlocksHit;
                if(boss.isNpcBossHit()) ++numNpcsHit;

                removedOne = true;
                
                // Unlinks the node the same way removeBoss() does, but leaves the boss's bodies in
                // place.
                if(currentBossNode.prev == null) { // first root node
                    root = currentBossNode.next;
                    if(root != null) {
                        root.prev=null;
                    }
                    currentBossNode.boss = null;
                }
                else if(currentBossNode.next == null) { // last node
                    currentBossNode.prev.next = null;
                    currentBossNode.prev = null;
                    currentBossNode.boss = null;
                }
                else { // node in middle
                    BossNode next = currentBossNode.next;
                    next.prev = currentBossNode.prev;
                    next.prev.next = next;
                    currentBossNode.prev = null;
                    currentBossNode.boss = null;
                }
            }
            // The removed node keeps its next link, so the walk goes on to the following boss.
            currentBossNode = currentBossNode.next;
        }
    }
    
    public boolean isRemovedOne() {
        return removedOne;
    }
    
    public int getNumFellIntoAbyss() {
        return numFellIntoAbyss;
    }
    
    public int getNumDismembered() {
        return numDismembered;
    }
    
    public int getNumDecapitated() {
        return numDecapitated;
    }
    
    public int getNumOblitherated() {
        return numObliterated;
    }

    public int getNumBuildingBlocksHit() {
        return numBuildingBlocksHit;
    }

    public int getNumNpcsHit() {
        return numNpcsHit;
    }

    public void draw(SpriteBatch batch) {
        if(root == null) {
            return;
        }

        BossNode currentBossNode = root;
        while(currentBossNode != null) {
            currentBossNode.boss.draw(batch);
            currentBossNode = currentBossNode.next;
        }
    }

    /**
     * Disposes every linked boss but keeps the list; cleanUp() is what empties it.
     */
    public void dispose() {
        if(root == null) {
            return;
        }

        BossNode currentBossNode = root;
        while(currentBossNode != null) {
            currentBossNode.boss.dispose();
            currentBossNode = currentBossNode.next;
        }
    }
    
    /**
     * Calls cleanUp() on every linked boss, then empties the list.
     */
    public void cleanUp() {
        if(root == null) {
            return;
        }

        BossNode currentBossNode = root;
        while(currentBossNode != null) {
            currentBossNode.boss.cleanUp();
            currentBossNode = currentBossNode.next;
        }
        root = null;
    }

    /**
     * Calls drop() on every linked boss except the one identical to keptBoss; passing null drops
     * them all.
     */
    public void dropAllExcept(Boss keptBoss) {
        if(root == null) {
            return;
        }

        BossNode currentBossNode = root;
        while(currentBossNode != null) {
            Boss b = currentBossNode.boss;
            
            if(b != keptBoss) {
                b.drop();
            }
            
            currentBossNode = currentBossNode.next;
        }
    }
    
    /**
     * One link in the list; among linked nodes, prev is null only at the root.
     */
    class BossNode {
        BossNode prev = null;
        BossNode next = null;
        Boss boss;

        public BossNode(Boss boss) {
            this.boss = boss;
        }
    }
}
