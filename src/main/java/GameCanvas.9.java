import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable{
	public static int screenHeight = 240;
	public static boolean paused = false;
	private int frameCounter;
	public int mapId; // 当前地图ID
	private static int frameCounter2 = 0;
	private String[] messages;

	static boolean actionPressed = false; // 是否按下确认键
	static boolean upPressed = false;

	private int spriteCount; // 精灵数量
	private static int cameraY2; // 触发区数量
	private Sprite player;//玩家
	private Sprite sprites[];
	private Effect effects[];
	private Item items[];

	private int curDirection; // 当前玩家方向
	private boolean blocked; // 地图是否封锁
	private boolean isDead;
	private int mapCols; // 地图中的图块列数
	private int mapRows; // 地图中的图块行数
	private int tileWidth; // 图块宽度
	private int tileHeight; // 每个图块的高度
	private int[][] mapTiles; // 地图图块数组
	private boolean inScene;
	public int currentMap; // 剧情进度
	static int currentChapter = 0;

	public boolean isTouchEnabled;

	
	/**
	 * Probes one reach ahead of the player, reports whether that spot is inside the map, and
	 * starts a story scene when it touches a scene sprite.
	 */
	private boolean canMove() {
    	// Top-left corner of the player box, moved by the reach in the facing direction: 0 up, 1
    	// down, 2 left, 3 right. Any other direction probes in place.
    	int x = player.posX - (player.width >> 1);
        int y = player.posY - (player.height >> 1);
        switch (player.direction) {
            case 0x0:
                y -= player.reachY;
                break;
                
            case 0x1:
                y += player.reachY;
                break;
                
            case 0x2:
                x -= player.reachX;
                break;
                
            case 0x3:
                x += player.reachX;
                break;
        }
        
        // 超出地图范围时不能移动
        if (x >= 0 && y >= 16 && x + player.width < mapCols * tileWidth && y + player.height < mapRows * tileHeight) {
            boolean obs = true;
            for (int i = 0; i < spriteCount; ++i) {
                // Only active, on-screen sprites of type 88 from another group can start a scene.
                if (sprites[i] != null && sprites[i].active && isOnScreen(sprites[i])  && sprites[i].type == 88 && sprites[i].group != player.group) {
                    if (sprites[i].isHit(x, y, player, 0)) {
                        obs = false;
                    }
                    // obs is never set back to true, so after the first hit every later qualifying
                    // sprite also runs this scene check.
                    if (obs == false){
                    	// The pair of story progress and map decides the scene; pairs not listed
                    	// start nothing. Some pairs first clear inScene, set curDirection to 1,
                    	// play the click and call drawSprite before loadCartoon.
                    	if ( currentMap == 3 && mapId == 1 ){
                    		inScene = false;
                    		curDirection = 1;
                    		playClickSound();
                    		drawSprite(2, 5, 5);
                    		loadCartoon(currentMap);
                    	}else if ( currentMap == 7 && mapId == 3 ){
                    		loadCartoon(currentMap);
                    	}else if ( currentMap == 8 && mapId == 7 ){
                    		loadCartoon(currentMap);
                    	}else if ( currentMap == 9 && mapId == 59 ){
                    		inScene = false;
                    		curDirection = 1;
                    		playClickSound();
                    		drawSprite(9, 5, 5);
                    		loadCartoon(currentMap);
                    	}else if ( currentMap == 11 && mapId == 16 ){
                    		loadCartoon(currentMap);
                    	}else if ( currentMap == 16 && mapId == 14 ){
                    		inScene = false;
                    		curDirection = 1;
                    		playClickSound();
                    		drawSprite(8, 5, 5);
                    		loadCartoon(currentMap);
                    	}else if ( currentMap == 18 && mapId == 15 ){
                    		loadCartoon(currentMap);
                    	}else if ( currentMap == 19 && mapId == 16 ){
                    		loadCartoon(currentMap);
                    	}else if ( currentMap == 21 && mapId == 17 ){
                    		loadCartoon(currentMap);
                    	}else if ( currentMap == 25 && mapId == 22 ){
                    		loadCartoon(currentMap);
                    	}else if ( currentMap == 27 && mapId == 58 ){
                    		loadCartoon(currentMap);
                    	}else if ( currentMap == 30 && mapId == 29 ){
                    		loadCartoon(currentMap);
                    	}else if ( currentMap == 32 && mapId == 35 ){
                    		loadCartoon(currentMap);
                    	}else if ( currentMap == 33 && mapId == 38 ){
                    		inScene = false;
                    		curDirection = 1;
                    		playClickSound();
                    		drawSprite(39, 5, 5);
                    		loadCartoon(currentMap);
                    	}else if ( currentMap == 37 && mapId == 32 ){
                    		loadCartoon(currentMap);
                    	}else if ( currentMap == 38 && mapId == 40 ){
                    		loadCartoon(currentMap);
                    	}else if ( currentMap == 40 && mapId == 39 ){
                    		loadCartoon(currentMap);
                    	}else if ( currentMap == 42 && mapId == 58 ){
                    		loadCartoon(currentMap);
                    	}else if ( currentMap == 48 && mapId == 43 ){
                    		loadCartoon(currentMap);
                    	}else if ( currentMap == 50 && mapId == 44 ){
                    		loadCartoon(currentMap);
                    	}else if ( currentMap == 51 && mapId == 45 ){
                    		loadCartoon(currentMap);
                    	}else if ( currentMap == 52 && mapId == 46 ){
                    		loadCartoon(currentMap);
                    	}else if ( currentMap == 54 && mapId == 47 ){
                    		inScene = false;
                    		curDirection = 1;
                    		playClickSound();
                    		drawSprite(48, 5, 5);
                    		loadCartoon(currentMap);
                    	}else if ( currentMap == 55 && mapId == 28 ){
                    		loadCartoon(currentMap);
                    	}else if ( currentMap == 56 && mapId == 48 ){
                    		loadCartoon(currentMap);
                    	}else if ( currentMap == 57 && mapId == 49 ){
                    		loadCartoon(currentMap);
                    	}else if ( currentMap == 58 && mapId == 50 ){
                    		loadCartoon(currentMap);
                    	}else if ( currentMap == 61 && mapId == 57 ){
                    		loadCartoon(currentMap);
                    	}else{
                    		// 没有对应剧情时继续检查其余精灵
                    		continue;
                    	}
                    	return true;
                    }
                }
            }
            // A hit never blocks movement here; it only starts the matching scene. The result is
            // false only when the probed box leaves the map.
            return true;
        }
        return false;
    }
	
	/**
	 * Only map 70 has entrance regions; on any other map this does nothing.
	 */
	private void updateTriggers() {
		// 在大地图上检测各入口触发区
		if (mapId == 70) {
			// Left at 0,0 when there is no player, so the region tests then probe the map origin.
			int px = 0,py = 0;
			if(player!=null){
			px = player.posX - (player.width >> 1);
			py = player.posY - (player.height >> 1);
			}
			
		    // Regions are tested in a fixed order and only the first hit sets the status. The
		    // status updates every frame even without a key press; entering needs actionPressed
		    // and, for most regions, enough story progress.
		    for (int j = 0; j < cameraY2; ++j) {
                // Every slot below cameraY2 must hold an effect, since it is used without a null
                // check.
                if (effects[j].active) {
                   if (effects[j].isHit(px, py, player, 0)) {
                        effects[j].setStatus(0);
                        if (actionPressed){
                        	playClickSound();
                        	curDirection = 2;
                        	drawSprite(4, 24, 25);
                        }
	            	} else
                    if (effects[j].isHit(px, py, player, 1)) {
	                    effects[j].setStatus(1); 
	                    if (actionPressed){
	                    	playClickSound();
	                    	curDirection = 2;
	                    	// Regions 2 and 3 enter without the click sound; regions 0 and 8 have
	                    	// no progress requirement.
	                    	if ( currentMap >= 25 )
	                    		drawSprite(21, 4, 26);
	                    	else
	                    		setMessage("现在不是进去的时候");
	                    }
		            } else
		            if (effects[j].isHit(px, py, player, 2)) {
		             	effects[j].setStatus(2); 
		                if (actionPressed){
		                	if ( currentMap >= 27 )
		                		drawSprite(23, 20, 27);
		                	else
	                    		setMessage("现在不是进去的时候");
		                }
		            } else
		            if (effects[j].isHit(px, py, player, 3)) {
		                effects[j].setStatus(3);
		                if (actionPressed){
		                	if ( currentMap >= 50 )
		                		drawSprite(44, 4, 22);
		                	else
	                    		setMessage("现在不是进去的时候");
		                }
		            } else
		             if (effects[j].isHit(px, py, player, 4)) { 
		                 effects[j].setStatus(4);
		                 if (actionPressed){
		                	playClickSound();
		                   if ( currentMap >= 48 )
		                		drawSprite(41, 12, 29);
		                	else
	                    		setMessage("现在不是进去的时候");
		                	
		                }
		            } else
		             if (effects[j].isHit(px, py, player, 5)) { 
		                 effects[j].setStatus(5);
		                 if (actionPressed){
		                	 playClickSound();
		                   if (currentMap >= 30 )
		                	   drawSprite(29, 26, 29);
		                	else
	                    		setMessage("现在不是进去的时候");
		                }
		            } else  
		             if (effects[j].isHit(px, py, player, 7)) { 
		                 // Status numbers do not all follow the region index: region 7 sets status
		                 // 6, region 8 sets status 7 and region 6 sets status 8.
		                 effects[j].setStatus(6);
		                 if (actionPressed){
		                	 playClickSound();
		                   if (currentMap >= 33)
		                	    drawSprite(36, 24, 29);
		                	else
	                    		setMessage("现在不是进去的时候");
		                }
		            } else 
			        if (effects[j].isHit(px, py, player, 8)) { 
		                 effects[j].setStatus(7);
		                 if (actionPressed){
		                	playClickSound();
			                drawSprite(5, 4, 24);
		                }
		            } else 
			        if (effects[j].isHit(px, py, player, 6)) { 
		                 effects[j].setStatus(8);
		                 if (actionPressed){
		                	playClickSound();
		                	 if (currentMap >= 61)
			                	   drawSprite(53, 3, 29);
			                	else
		                    		setMessage("现在不是进去的时候");
		                }
		            } else {
		                effects[j].setStatus(9);
		            }
		        }
		    }
	
		} 	
	}
	
	/**
	 * Probes one reach ahead and acts on the first nearby sprite touched. A type-64 sprite either
	 * leads on or is blocked by story progress.
	 */
	private boolean checkInteractions() {
        int x = player.posX - (player.width >> 1);
        int y = player.posY - (player.height >> 1);
        switch (player.direction) {
            case 0x0:
                y -= player.reachY;
                break;
                
            case 0x1:
                y += player.reachY;
                break;
                
            case 0x2:
                x -= player.reachX;
                break;
                
            case 0x3:
                x += player.reachX;
                break;
        }
        
        boolean obs = true;
        // Every contact returns from inside the loop, so at most one sprite is acted on per call.
        for (int i = 0; i < spriteCount && obs; ++i) {
            // Types 2, 3 and 4 are never interacted with here.
            if (sprites[i] != null && sprites[i].active && isOnScreen(sprites[i]) && sprites[i].type != 3 && sprites[i].type != 4 && sprites[i].type != 2) {
                // Distance in whole tiles, so tileWidth and tileHeight must be nonzero. Example:
                // 300 pixels apart with 16-pixel tiles is 18 tiles, inside the 20-tile window.
                int x1 = Math.abs(sprites[i].posX - player.posX) / tileWidth;
                int y1 = Math.abs(sprites[i].posY - player.posY) / tileHeight;
                if (sprites[i].group != player.group && x1 < 20 && y1 < 20) {
                    if (sprites[i].isHit(x, y, player, 0) || sprites[i].isHit(x, y, player, 2)) {
                        obs = false;
                    }
                    
                    if (obs == false) {
                        if (sprites[i].type > 0) {
                        	if ( sprites[i].type == 64 ){
                        		if( sprites[i].minLevel <= currentMap ){
                        			// These checks are not chained with the progress bands below,
                        			// so a matched case still falls through to them and can reach
                        			// drawSprite a second time.
                        			if( currentMap == 4 && mapId == 1 && sprites[i].id == 8){
                        				drawSprite(sprites[i].id, sprites[i].startX, sprites[i].startY);
                        				loadCartoon(currentMap);
                        			}
                        			if( currentMap == 9 && mapId == 4 && sprites[i].id == 0){
                        				drawSprite(sprites[i].id, sprites[i].startX, sprites[i].startY);
                        				loadCartoon(currentMap);
                        			}
                        			if( currentMap == 9 && mapId == 7 && (sprites[i].id == 59) ){
                        				System.out.println("关卡激活测试点"); 
                        				// Without touch input this returns at once, skipping the
                        				// band checks and the mapTiles reset below.
                        				if (!isTouchEnabled){
                        					currentChapter = 7;
                        					changeSubState(19);
                            				return true;
                        				}else
                        					drawSprite(sprites[i].id, sprites[i].startX, sprites[i].startY);
                        			}
                        			if( currentMap == 12 && mapId == 49 && sprites[i].id == 7){
                        				loadCartoon(currentMap);
                        				drawSprite(sprites[i].id, sprites[i].startX, sprites[i].startY);
                        			}
                        			if( currentMap == 15 && mapId == 3 && sprites[i].id == 47){
                        				loadCartoon(currentMap);
                        				drawSprite(sprites[i].id, sprites[i].startX, sprites[i].startY);
                        			}
                        			// Progress bands: each later band blocks fewer map and sprite
                        			// pairs, so places shut off early open up as currentMap grows.
                        			if( currentMap <= 3 ){
                        				if ( isTargetMatch(isDead, mapId, sprites[i].id, 1, 2) ){
                        					blocked = true;
                        					setMessage("这个方向可不对啊，还是干正事要紧。") ;
                        				}else
                        					drawSprite(sprites[i].id, sprites[i].startX, sprites[i].startY);
                        				if( isDead ){
                        					if ( mapId == 1 && sprites[i].id == 2 ){	
                        						setMessage("这个方向可不对啊，还是干正事要紧。");
                        					}
                        					// Only this band clears isDead after use; the other
                        					// bands leave it set.
                        					isDead = false;
                        				}
                        			} else if( currentMap <= 7 && currentMap > 3 ){
                        				if ( isTargetMatch(isDead, mapId, sprites[i].id, 3, 4) ){
                        					blocked = true;
                        					setMessage("这个方向可不对啊，还是干正事要紧。") ;
                        				}else if ( isTargetMatch(isDead, mapId, sprites[i].id, 59, 15) ){	
                        					blocked = true;
                        					setMessage("这个方向可不对啊，还是干正事要紧。") ;
                        				}else if ( isTargetMatch(isDead, mapId, sprites[i].id, 7, 8) ){	
                        					blocked = true;
                        					setMessage("这个方向可不对啊，还是干正事要紧。") ;
                        				}else if ( isTargetMatch(isDead, mapId, sprites[i].id, 24, 28) ){	
                        					blocked = true;
                        					setMessage("这个方向可不对啊，还是干正事要紧。") ;
                        				}else if ( isTargetMatch(isDead, mapId, sprites[i].id, 44, 47) ){	
                        					blocked = true;
                        					setMessage("这个方向可不对啊，还是干正事要紧。") ;
                        				}else
                        					drawSprite(sprites[i].id, sprites[i].startX, sprites[i].startY);
                        			} else if( currentMap <= 9 && currentMap > 7 ){
                        				if ( isTargetMatch(isDead, mapId, sprites[i].id, 59, 15) ){	
                        					blocked = true;
                        					setMessage("这个方向可不对啊，还是干正事要紧。") ;
                        				}else if ( isTargetMatch(isDead, mapId, sprites[i].id, 7, 8) ){	
                        					blocked = true;
                        					setMessage("这个方向可不对啊，还是干正事要紧。") ;
                        				}else if ( isTargetMatch(isDead, mapId, sprites[i].id, 24, 28) ){	
                        					blocked = true;
                        					setMessage("这个方向可不对啊，还是干正事要紧。") ;
                        				}else if ( isTargetMatch(isDead, mapId, sprites[i].id, 44, 47) ){	
                        					blocked = true;
                        					setMessage("这个方向可不对啊，还是干正事要紧。") ;
                        				}else
                        					drawSprite(sprites[i].id, sprites[i].startX, sprites[i].startY);
                        			} else if( currentMap <= 16 && currentMap > 9 ){
                        				if ( isTargetMatch(isDead, mapId, sprites[i].id, 7, 8) ){	
                        					blocked = true;
                        					setMessage("这个方向可不对啊，还是干正事要紧。") ;
                        				}else if ( isTargetMatch(isDead, mapId, sprites[i].id, 24, 28) ){	
                        					blocked = true;
                        					setMessage("这个方向可不对啊，还是干正事要紧。") ;
                        				}else if ( isTargetMatch(isDead, mapId, sprites[i].id, 44, 47) ){	
                        					blocked = true;
                        					setMessage("这个方向可不对啊，还是干正事要紧。") ;
                        				}else
                        					drawSprite(sprites[i].id, sprites[i].startX, sprites[i].startY);
                        			} else if( currentMap <= 42 && currentMap > 16 ){
                        				if ( isTargetMatch(isDead, mapId, sprites[i].id, 24, 28) ){	
                        					blocked = true;
                        					setMessage("这个方向可不对啊，还是干正事要紧。") ;
                        				}else if ( isTargetMatch(isDead, mapId, sprites[i].id, 44, 47) ){	
                        					blocked = true;
                        					setMessage("这个方向可不对啊，还是干正事要紧。") ;
                        				}else
                        					drawSprite(sprites[i].id, sprites[i].startX, sprites[i].startY);
                        			} else if( currentMap <= 53 && currentMap > 42 ){
                        				if ( isTargetMatch(isDead, mapId, sprites[i].id, 44, 47) ){	
                        					blocked = true;
                        					setMessage("这里不是我要去的地方。") ;
                        				}else
                        					drawSprite(sprites[i].id, sprites[i].startX, sprites[i].startY);
                        			} else
                        				drawSprite(sprites[i].id, sprites[i].startX, sprites[i].startY);
                        		}else{
                        			blocked = true;
                        			if ( mapId == 1 && sprites[i].id == 0 ){
                        				setMessage("师傅找你有事！");
                        			}else if ( mapId == 6 && sprites[i].id == 9 ){
                        				setMessage("禁止入内！");
                        			}else
                        				setMessage("还有任务未完成！");
                        		}
                        		// Cleared after every type-64 contact, blocked or not, except for
                        		// the early return above.
                        		mapTiles = null;
                        	}
                            return true;
                        }   
                        // A contacted sprite with type 0 or below ends the call with false; no
                        // contact at all gives true.
                        return false;
                    }
                    // Set whenever a sprite within 20 tiles is checked without contact.
                    // isTargetMatch only reports a match while this is true, so the blocking rules
                    // below depend on the order sprites are scanned.
                    isDead = true;
                }
            }
        }
        return true;
    }
	/**
	 * True only when isDead is set and both the map id and sprite id match.
	 */
	private static boolean isTargetMatch(boolean isDead, int mapId, int spriteId, int targetMapId, int targetSpriteId) {  
		boolean result = false;
        if (isDead) {  
            result = mapId == targetMapId && spriteId == targetSpriteId;  
        }  
        return result;  
    }
	
}
