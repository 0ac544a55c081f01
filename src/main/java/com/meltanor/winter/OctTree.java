/*
 * Partitions 3D space into a fixed tree of octants, built to full depth in the constructor, so
 * animals can be bucketed by position and a position's leaf looked up. insert and getTree descend
 * the same way: at each inner node, comparing x, y and z with the node center picks one of eight
 * children until a leaf is reached. Leaves hold up to five animals and are emptied lazily by an
 * iteration stamp rather than by walking the whole tree each pass.
 */
package com.meltanor.winter;

public class OctTree {
    /**
     * Index bits: 1 for x at or right of center, 2 for y at or below center, 4 for z at or in
     * front of center; e.g. ForwardDownLeft = 4 + 2 = 6.
     */
    protected static final int BackUpLeft = 0;
    protected static final int BackUpRight = 1;
    protected static final int BackDownLeft = 2;
    protected static final int BackDownRight = 3;
    protected static final int ForwardUpLeft = 4;
    protected static final int ForwardUpRight = 5;
    protected static final int ForwardDownLeft = 6;
    protected static final int ForwardDownRight = 7;
    /**
     * Animals beyond this count for a leaf are dropped, not stored.
     */
    private static final int MAX_OBJECTS_IN_NODE = 5; //most objects a leaf node holds
    
    /**
     * Non-null only for inner nodes, while mObjects is non-null only for leaves.
     */
    protected OctTree[] mTrees;
    protected Animal[] mObjects;
    protected Vector3d mCenter;
    protected Vector3d mHalfSize;
    /**
     * Count of valid entries in mObjects for the current iteration; slots past it may still hold
     * animals from earlier passes.
     */
    protected int mObjectNumber;
    /**
     * Iteration value of the last insert into this leaf.
     */
    protected int mIteration;

    protected Vector3d mTemp;
    
    /**
     * Builds every level eagerly; from level 0 with maxLevel 2 that is 8 inner children and 64
     * leaves. Each child gets this node's half size as its full size and a center offset by half
     * of that toward its octant. Example: center (0,0,0), size (8,8,8) gives half size (4,4,4),
     * and child 7 is centered at (2,2,2) with half size (2,2,2).
     */
    public OctTree(Vector3d center, Vector3d size, int level, int maxLevel) {
        // initialize object
        mCenter = new Vector3d(center.mX, center.mY, center.mZ);
        mHalfSize = Vector3d.divide(size, 2.0f);
        mObjectNumber = 0;
        mIteration = 0;
        mTemp = new Vector3d();

        if(level < maxLevel) {
            // create eight children, one per octant
            mTrees = new OctTree[8];
            mObjects = null;
            Vector3d offset = Vector3d.divide(mHalfSize, 2.0f);

            mTrees[BackUpLeft] = new OctTree(
                Vector3d.add(center, new Vector3d(-offset.mX, -offset.mY, -offset.mZ)),
                mHalfSize, level + 1, maxLevel);
            
            mTrees[BackUpRight] = new OctTree(
                Vector3d.add(center, new Vector3d(offset.mX, -offset.mY, -offset.mZ)),
                mHalfSize, level + 1, maxLevel);
            
            mTrees[BackDownLeft] = new OctTree(
                Vector3d.add(center, new Vector3d(-offset.mX, offset.mY, -offset.mZ)),
                mHalfSize, level + 1, maxLevel);
            
            mTrees[BackDownRight] = new OctTree(
                Vector3d.add(center, new Vector3d(offset.mX, offset.mY, -offset.mZ)),
                mHalfSize, level + 1, maxLevel);
            
            mTrees[ForwardUpLeft] = new OctTree(
                Vector3d.add(center, new Vector3d(-offset.mX, -offset.mY, offset.mZ)),
                mHalfSize, level + 1, maxLevel);
            
            mTrees[ForwardUpRight] = new OctTree(
                Vector3d.add(center, new Vector3d(offset.mX, -offset.mY, offset.mZ)),
                mHalfSize, level + 1, maxLevel);
            
            mTrees[ForwardDownLeft] = new OctTree(
                Vector3d.add(center, new Vector3d(-offset.mX, offset.mY, offset.mZ)),
                mHalfSize, level + 1, maxLevel);
            
            mTrees[ForwardDownRight] = new OctTree(
                Vector3d.add(center, new Vector3d(offset.mX, offset.mY, offset.mZ)),
                mHalfSize, level + 1, maxLevel);
        }
        else {
            mTrees = null;
            mObjects = new Animal[MAX_OBJECTS_IN_NODE];
        }
    }
    
    /**
     * A leaf with a different stamp first resets its count, so a new pass needs only a new
     * iteration value; reusing the previous value appends to what the leaf already holds.
     */
    public void insert(Animal animal, int iteration) {
        // descend to the leaf that contains the animal
        OctTree temp = this;
        // Comparisons are strict less-than, so a tie on any axis goes to the right, down or
        // forward child.
        while(temp.mTrees != null) {
            //sort out in which octet we lie
            if(animal.mPosition.mX < temp.mCenter.mX) {
                //left side
                if(animal.mPosition.mY < temp.mCenter.mY) {
                    //up
                    if(animal.mPosition.mZ < temp.mCenter.mZ){
                        //backward
                        temp = temp.mTrees[BackUpLeft];
                    }
                    else
                        temp = temp.mTrees[ForwardUpLeft];
                }
                else {
                    //down
                    if(animal.mPosition.mZ < temp.mCenter.mZ)
                        temp = temp.mTrees[BackDownLeft];
                    else
                        temp = temp.mTrees[ForwardDownLeft];
                }
            }
            else {
                //right side
                if(animal.mPosition.mY < temp.mCenter.mY) {
                    //up
                    if(animal.mPosition.mZ < temp.mCenter.mZ)
                        temp = temp.mTrees[BackUpRight];
                    else
                        temp = temp.mTrees[ForwardUpRight];
                }
                else {
                    //down
                    if(animal.mPosition.mZ < temp.mCenter.mZ)
                        temp = temp.mTrees[BackDownRight];
                    else
                        temp = temp.mTrees[ForwardDownRight];
                }   
            }
        }
        //a new iteration means the leaf is rebuilt,
        //therefore, our object number should be set to 0
        if(iteration != temp.mIteration) {
            temp.mObjectNumber = 0;
            temp.mIteration = iteration;
        }
        
        // Once five animals are stored, further ones in this pass are ignored without notice.
        if(temp.mObjectNumber < MAX_OBJECTS_IN_NODE) {
            temp.mObjects[temp.mObjectNumber++] = animal;
        }
    }
    
    /**
     * Same descent as insert without modifying anything; it always returns a leaf, and positions
     * outside the root bounds land in the edge leaf on their side.
     */
    public OctTree getTree(Vector3d position) {
        OctTree temp = this;
        while(temp.mTrees != null) {
            //sort out in which octet we lie
            if(position.mX < temp.mCenter.mX) {
                //left side
                if(position.mY < temp.mCenter.mY) {
                    //up
                    if(position.mZ < temp.mCenter.mZ){
                        //backward
                        temp = temp.mTrees[BackUpLeft];
                    }
                    else
                        temp = temp.mTrees[ForwardUpLeft];
                }
                else {
                    //down
                    if(position.mZ < temp.mCenter.mZ)
                        temp = temp.mTrees[BackDownLeft];
                    else
                        temp = temp.mTrees[ForwardDownLeft];
                }
            }
            else {
                //right side
                if(position.mY < temp.mCenter.mY) {
                    //up
                    if(position.mZ < temp.mCenter.mZ)
                        temp = temp.mTrees[BackUpRight];
                    else
                        temp = temp.mTrees[ForwardUpRight];
                }
                else {
                    //down
                    if(position.mZ < temp.mCenter.mZ)
                        temp = temp.mTrees[BackDownRight];
                    else
                        temp = temp.mTrees[ForwardDownRight];
                }   
            }
        }
        
        return temp;
    }

}
