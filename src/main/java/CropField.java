/*
 * Runs a fish-farming simulation on a 21 by 21 grid of species cells, where stats 1 and 2 of a
 * Tank give its cell. Static values hold each cell's base worth, and prices hold its market price,
 * which stays -1 until a fish of that cell is revealed as an adult. updateAll walks the three
 * board slots. For each slot it sets the shared rareFish flags, then for every live tank it turns
 * real seconds into weeks (elapseTime), deals offspring (giveBirth) and applies weekly growth,
 * sickness, cures and hunger (liveWeeks). trySale and rollEvent compare prices with values to sell
 * fish or pick event ids, and save and load persist prices.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class CropField implements UnitTable{
	
	/**
	 * Base worth of a cell is rowWeights[r] + colWeights[c]; for example, cell (9,11) is 10 + 24 =
	 * 34 before the fixed overrides in init.
	 */
	private static final int  colWeights [] = { 2, 10, 4, 10, 2, 10, 6, 10, 6, 20, 4, 24, 2, 10, 4, 10, 6, 10, 3, 10, 2 };
	private static final int rowWeights [] = { 2, 10, 5, 10, 2, 14, 5, 25, 8, 10, 15, 10, 2, 18, 15, 10, 9, 10, 9, 20, 2 };
	private GameStore random;
	/**
	 * These tables are static, so every instance shares them; init and load rewrite them for all
	 * instances.
	 */
	public static int prices [][];
	public static int values [][];
	/**
	 * One flag per GameStore.rareSpecies entry, set when the current slot holds a match. updateAll
	 * reuses the flags as bonuses: 0 duplicate birth, 1 fed, 2 cure, 3 happy, 4 health, 5 cell
	 * drift in giveBirth.
	 */
	private boolean [] rareFish;
	int lastRoll = 0;
	
	/**
	 * init resets every price to -1, so building a new instance discards any prices revealed
	 * earlier.
	 */
	public CropField(GameStore random){
		this.random = random;
		init();
		rareFish = new boolean [7];
	}
	
	/**
	 * Writes 441 ints row by row; load must read them in the same order.
	 */
	public void save(DataOutputStream stream) throws Exception{
		for(int r = 0; r < 21; ++r){
			for(int c = 0; c < 21; ++c){
				stream.writeInt(prices[r][c]);
			}
		}
	}
	
	public void load(DataInputStream stream) throws Exception{
		// Unlock 8 at count 2 raises each value by a seventh; at count 3 it also adds a tenth,
		// e.g. 70 becomes 80, then 88.
		int upgrade = GameScreen.unlocks.countOf(8);
		for(int r = 0; r < 21; ++r){
			for(int c = 0; c < 21; ++c){
				prices[r][c] = stream.readInt();	
				if(upgrade > 1) values[r][c] =  values[r][c] + values[r][c] / 7;
				if(upgrade > 2) values[r][c] =  values[r][c] + values[r][c] / 10;
			}
		}
	}
	
	/**
	 * The loop runs one step past the row so the carried tank is fed too. Stat 7 gains 50 and is
	 * capped at 100; going over the cap costs 2 from stat 6.
	 */
	public void feed(Board board, int r){
		++GameStore.slotValues[6]; //Track feedings
		for(int i = 0; i <= board.cards[r].length; ++i){
			Tank tank = null;
			if(i >= board.cards[r].length){
				tank = board.game.carried;
			}else{
				tank = board.cards[r][i];
			}
			if(tank.isAlive()){
				tank.setStat(7, tank.getStat(7) + 50);
				if(tank.getStat(7) > 100){
					tank.setStat(7, 100);
					tank.setStat(6, tank.getStat(6) - 2);
				}
			}
		}
	}
	
	/**
	 * Covers the row plus the carried tank. A tank whose stat 4 equals status is set to 3 with a
	 * 40% chance, or always when done[18] is set and status is 2.
	 */
	public void cure(Board board, int status, int slot){
		for(int i = 0; i <= board.cards[slot].length; ++i){
			Tank tank = null;
			if(i >= board.cards[slot].length){
				tank = board.game.carried;
			}else{
				tank = board.cards[slot][i];
			}
			// Short-circuiting means lastRoll is only updated when the tank is alive and its
			// status matches.
			if(tank.isAlive() && tank.getStat(4) == status && ((lastRoll = random.nextInt(100)) < 40 || GameScreen.done[18] && status == 2)){
				tank.setStat(4, 3);
				if(GameScreen.done[18] && status == 2){
					GameScreen.busyUntil = GameStore.elapsedSeconds() + 3;
					GameScreen.queueEvent(18);
				}
				++GameStore.slotValues[2];
			}
		}
	}
	
	/**
	 * In a new game 3 is used, so the loop deals 2 cards. Otherwise the count is 7 minus the card
	 * counts of slots 0 and 2, minus one if a carried tank exists. For example, counts 2 and 1
	 * with a carried tank give 3: the fixed card plus two random ones.
	 */
	public void addStarterFish(Board board, int r){
		int cards = 0;
		if(!GameScreen.newGame){
			cards = 7 - board.cardCounts[0] - board.cardCounts[2];
			if(board.game.carried.seed > -1) --cards;
		}else{
			cards = 3;
		}
		
		//Fixed card is dealt first
		if(!GameScreen.newGame){
			board.dealCard(r, 20, 16, 20, 16, 19);
		}
		
		for(int i = 1; i < cards; ++i){
			int x = 0;
			int y = 0;
			// Card 1 lands on multiples of 4 from 0 to 16 on both axes, card 2 on row 0 with x
			// from 4 to 20, card 3 on row 20, and later cards anywhere on multiples of 4 up to 20.
			switch(i){
				case 1:
					x = random.nextInt(5) * 4;
					y = 0 + random.nextInt(5) * 4;
				break;
				case 2:
					x = 4 + random.nextInt(5) * 4;
				break;
				case 3:
					y = 20;
					x = random.nextInt(5) * 4;
				break;
				default:
					x = random.nextInt(6) * 4;
					y = random.nextInt(6) * 4;
				break;
			}
			// (20,16) belongs to the fixed card, so a random card that lands there moves to
			// (20,12).
			if(x == 20 && y == 16){
				y = 12;
			}
			if(GameScreen.newGame){
				board.dealCard(r, x, y, x, y, 1);
			}else{
				board.dealCard(r, x, y, x, y, 19);	
			}
		}
	}

	/**
	 * Applies to the carried tank: no bonuses and a sick count of zero, and carried=true so an
	 * adult is moved to its shown position.
	 */
	public void advance(Tank tank){
		liveWeeks(tank, elapseTime(tank, false), true, false, false, false, false, false, 0);
	}
	
	public void updateAll(Board board){
		// sickCount is not reset between slots, so later slots roll sickness against the running
		// total of earlier slots as well.
		int sickCount = 0;
		for(int i = 0; i < 3; ++i){
			findRareFish(board, i);
			for(int j = 0; j < board.cards[i].length; ++j){
				if(board.cards[i][j].isSick()) ++sickCount;
			}
			for(int j = 0; j < board.cards[i].length; ++j){
				Tank tank = board.cards[i][j];
				if(tank.isAlive()){
					// elapseTime runs before giveBirth so the tank's age (stat 0) is already
					// advanced when its offspring is dealt.
					int wait = elapseTime(tank, rareFish[3]);
					giveBirth(tank, board, i);
					liveWeeks(tank, wait, false, rareFish[3], rareFish[4], rareFish[2], rareFish[5], rareFish[1], sickCount);
				}
			}
		}
	}
	
	/**
	 * Runs one simulated week per step and skips the remaining steps once the tank dies.
	 * Afterwards, a live adult is revealed, and a carried adult is placed at (40,107) in 16.16
	 * fixed point. A dead tank is dropped with a set velocity and its stat 7 cleared; dying before
	 * adulthood queues event 31.
	 */
	public void liveWeeks(Tank tank, int wait, boolean carried, boolean happy, boolean healthBonus, boolean cureBonus, boolean driftBonus, boolean fedBonus, int sickCount){
		for(int i = 0; i < wait; ++i){
		if(tank.isAlive()){
			updateGrowth(tank);
			if(healthBonus){
				tank.setStat(6, tank.getStat(6) + 1);
			}
			if(tank.isAdult()){
				rollSickness(tank, sickCount);
			}
			if(tank.isSick() && cureBonus){
				lastRoll = random.nextInt(100);
				if(lastRoll < 20){
					tank.setStat(4, 3);
					++GameStore.slotValues[2];
				}
			}
			if(tank.isSick()){
				tank.setStat(3, 0);
			}
			hunger(tank, fedBonus);
		}
		}
		if(tank.isAlive() && tank.isAdult()){
			reveal(tank);
			if(carried){
				tank.posX = 40 << 16;
				tank.posY = 107 << 16;
			}
		}else if(!tank.isAlive()){
			tank.placeAt(tank.posX >> 16, 95 - (tank.getSpriteHeight() << 1), 30);
			tank.velX = 1500;
			tank.velY = 800;
			tank.setStat(7, 0);
			if(!tank.isAdult()){
				GameScreen.queueEvent(31);
			}
		}
	}
	
	/**
	 * The delta depends on the cell and on unlock 26. Any odd coordinate gives -19 (or -6, or 0).
	 * Otherwise a coordinate equal to 2 mod 4 gives -1 (1, 3). Otherwise a multiple of 4 gives 1
	 * (3, 5). The 2-mod-4 test comes first, so (6,4) gets -1 by default.
	 */
	private void updateGrowth(Tank tank){
		int delta = 0;
		int upgrade = GameScreen.unlocks.countOf(26);
		int x = tank.getStat(1);
		int y = tank.getStat(2);
		if(x % 2 == 1 || y % 2 == 1){
			switch(upgrade){
				case 2: 
					delta = -6;
				break;
				case 3: 
					delta = 0;
				break;
				default: 
					delta = -19;
				break;
			}
		}else if((x - 2) % 4 == 0 || (y - 2) % 4 == 0){
			switch(upgrade){
				case 2: 
					delta = 1;
				break;
				case 3: 
					delta = 3;
				break;
				default: 
					delta = -1;
				break;
			}
		}else if(x % 4 == 0 || y % 4 == 0){
			switch(upgrade){
				case 2: 
					delta = 3;
				break;
				case 3: 
					delta = 5;
				break;
				default: 
					delta = 1;
				break;
			}
		}
		
		// Unlocks 10 and 9 each add 1 with a 41% chance, since the rolls 0 to 40 pass.
		if(GameScreen.unlocks.isOwned(10)){
			lastRoll = random.nextInt(100);
			if(lastRoll <= 40){
				delta += 1; 
			}
		}
		if(GameScreen.unlocks.isOwned(9)){
			lastRoll = random.nextInt(100);
			if(lastRoll <= 40){ 
				delta += 1; 
			}
		}
		// Sickness or stat 7 below 5 removes any gain, and sickness costs one more; a sick tank
		// with delta 3 ends at -1.
		if((tank.isSick() || tank.getStat(7) < 5)&& delta > 0){
			delta = 0;
		}
		if(tank.isSick()){
			--delta;
		}
		tank.setStat(6, tank.getStat(6) + delta);
	}

	public void rollSickness(Tank tank, int sickCount) {
		if (!tank.isSick()) {
			// The roll is out of 10000, so chance is in hundredths of a percent. The base of 2
			// holds unless unlock 17's count is 1 to 3.
			int roll = random.nextInt(10000);
			int x = tank.getStat(1);
			int upgrade = GameScreen.unlocks.countOf(17);
			int chance = 2;
			if (x % 4 == 0) {
				switch (upgrade) {
				case 1:
					chance = 10;
					break;
				case 2:
					chance = 5;
					break;
				case 3:
					chance = 1;
					break;
				}
			} else if ((x - 2) % 4 == 0) {
				switch (upgrade) {
				case 1:
					chance = 20;
					break;
				case 2:
					chance = 10;
					break;
				case 3:
					chance = 3;
					break;
				}
			} else if (x % 2 == 1) {
				switch (upgrade) {
				case 1:
					chance = 30;
					break;
				case 2:
					chance = 20;
					break;
				case 3:
					chance = 5;
					break;
				}

			}

			// Unlock 15 always halves the chance; unlock 11 halves it on a 50% roll. Each sick
			// fish then adds 6, and stat 0 above 600 adds 15. For example, x=6 at count 1 gives
			// 20, halved to 10, and with two sick fish 22, i.e. 0.22%.
			if (GameScreen.unlocks.isOwned(15) || GameScreen.unlocks.isOwned(11) && (lastRoll = random.nextInt(100)) <= 49) {
				chance = chance / 2;
			}
			chance = chance + (6 * sickCount);
			if (tank.getStat(0) > 600) {
				chance += 15;
			}
			// While done[14] is set and done[11] is not, sickness is forced with status 2 and
			// event 14 is queued.
			if (roll < chance || (GameScreen.done[14] && !GameScreen.done[11])) {
				tank.setStat(4, 1 + random.nextInt(2));
				if (GameScreen.done[14] && !GameScreen.done[11]) {
					tank.setStat(4, 2);
					GameScreen.queueEvent(14);
				}
			}
		}
	}

	public void hunger(Tank tank, boolean fedBonus){
		// Unlock 17's count sets the loss of stat 7: count 2 loses 1 with a 61% chance, count 3
		// with 31%, and any other count every week.
		switch(GameScreen.unlocks.countOf(17)){
			case 2:
				lastRoll = random.nextInt(100);
				if(lastRoll <= 60){
					tank.setStat(7, tank.getStat(7) - 1);
				}
			break;
			case 3:
				lastRoll = random.nextInt(100);
				if(lastRoll <= 30){
					tank.setStat(7, tank.getStat(7) - 1);
					lastRoll = -1;
				}
			break;
			default:
				tank.setStat(7, tank.getStat(7) - 1);
			break;
		}
		// Starving clamps stat 7 to 0 and costs 1 from stat 6, only 34% of the time with fedBonus.
		// Unlock 13 gives a 21% chance of 5 food back.
		if(tank.getStat(7) <= 2){
			tank.setStat(7, 0);
			if(!fedBonus || (lastRoll = random.nextInt(100)) <= 33){
				tank.setStat(6, tank.getStat(6) - 1);
			}
			if(GameScreen.unlocks.isOwned(13)){
				lastRoll = random.nextInt(100);
				if(lastRoll <= 20){
					tank.setStat(7, tank.getStat(7) + 5);
				}
			}
		}
	}
	
	/**
	 * Converts real seconds since tank.seed into whole weeks and keeps the leftover seconds in
	 * tank.elapsed. A seed in the future is reset to 30 seconds ago. Save byte 1 selects the pace:
	 * 19 caps at 18000 s and 15 min per week, 21 caps at 32400 s and 5 min, other values cap at
	 * 25200 s and 10 min. Over 259200 s skips these caps, at most 432 weeks.
	 */
	private int elapseTime(Tank tank, boolean happy){
		int weeks = 0;
		int rate = 10; //10min per week
		if(tank.seed > GameStore.elapsedSeconds()){
			tank.seed = GameStore.elapsedSeconds() - 30;
		}
		tank.elapsed += GameStore.elapsedSeconds() - tank.seed;
		if(tank.elapsed > 259200){
			tank.elapsed = 259200; //idle threshold, 3 days
		}else{
			switch(GameStore.readSaveByte(1)){
				case 19:
					if(tank.elapsed > 18000){
						tank.elapsed = 18000; 
					}
					rate = 15;
				break;
				case 21:
					if(tank.elapsed > 32400){
						tank.elapsed = 32400;
					}
					rate = 5;
				break;
				default:
					if(tank.elapsed > 25200){
						tank.elapsed = 25200;
					}
					rate = 10;
				break;
			}
		}
		if(GameStore.readSaveByte(1) == 22){ //no time passes at this speed
			tank.elapsed = 0;
		}
		// Reseeding to now makes the next call count only newly passed seconds.
		tank.seed = GameStore.elapsedSeconds(); 
		if(happy && (lastRoll = random.nextInt(100)) <= 10){
			tank.setStat(0, tank.getStat(0) + 1);
		}
		// At the default pace, 1900 s gives 1900/60/10 = 3 weeks, and 100 s carries over.
		weeks = (int)(tank.elapsed / 60 / rate);
		if(GameScreen.newGame){
			weeks = 0;
		}
		tank.setStat(0, tank.getStat(0) +  weeks);
		tank.elapsed -= weeks * 60 * rate;
		if(tank.elapsed < 0) tank.elapsed = 0;
		if(rate == 10000 || GameScreen.newGame){
			tank.elapsed = 0;
		}
		return weeks;
	}
	
	/**
	 * Runs only when the tank is due. With the drift flag, a 16% roll moves the parent one cell
	 * along a random axis; it steps up from 0 and down from 20, so it stays within 0 to 20.
	 */
	private void giveBirth(Tank tank, Board board, int slot){
		if(tank.isDue()){
			int x = 0;
			int y = 0;
			if(rareFish[5] && (lastRoll = random.nextInt(100)) <= 15){
				if(random.nextInt(100) <= 49){
					if(tank.getCellY() != 20 && (random.nextInt(100) <= 49 || tank.getCellY() == 0)){
						x = tank.getCellX();
						y = tank.getCellY() + 1;
					}else{
						x = tank.getCellX();
						y = tank.getCellY() - 1;
					}
				}else{
					if(tank.getCellX() != 20 && (random.nextInt(100) <= 49 || tank.getCellX() == 0)){
						x = tank.getCellX() + 1;
						y = tank.getCellY();
					}else{
						x = tank.getCellX() - 1;
						y = tank.getCellY();
					}
				}
				tank.setCell(x, y);
			}
			if(board.cardCounts[slot] < 18){
				GameScreen.queueEvent(35);
			}
			// The offspring takes the parent's stats 1 and 2, its cell as Y then X, and stat 0
			// minus stat 3 as its last argument. Flag 0 and unlock 16 each deal another copy, and
			// the parent's stats 4 and 3 are then reset.
			board.dealCard(slot, tank.getStat(1), tank.getStat(2), tank.getCellY(), tank.getCellX(), tank.getStat(0) - tank.getStat(3));
			if(rareFish[0]){
				//duplicate
				board.dealCard(slot, tank.getStat(1), tank.getStat(2), tank.getCellY(), tank.getCellX(), tank.getStat(0) - tank.getStat(3));
			}
			if(GameScreen.unlocks.isOwned(16)){
				board.dealCard(slot, tank.getStat(1), tank.getStat(2), tank.getCellY(), tank.getCellX(), tank.getStat(0) - tank.getStat(3));
			}
			tank.setStat(4, 3);
			tank.setStat(3, 0);
		}
	}
	
	/**
	 * The arrays are allocated once and then refilled on every call. Prices go back to -1, and the
	 * listed cells replace the summed weights.
	 */
	public void init(){
		if(values == null){
			values = new int[21][21];
		}
		if(prices == null){
			prices = new int[21][21];
		}
		for(int r = 0; r < 21; ++r){
			for(int c = 0; c < 21; ++c){
				values[r][c] = rowWeights[r] + colWeights[c];
				prices[r][c] = -1;
			}
		}
		values[8][8]   = 20;
		values[10][10]   = 33;
		values[2][6]   = 33;
		values[6][14]  = 33;
		values[17][9]  = 45;
		values[1][2] = 30;
		values[20][16] = 48;
		values[14][14] = 55;
		values[11][11] = 70;
		values[10][9]  = 70;
		values[5][8]   = 70;
		values[13][6]  = 95;
		values[7][7] = 190;
	}
	
	/**
	 * The price is the value plus or minus up to a fifth of it: value 70 gives 57 to 83.
	 */
	private void rollPrice(int x, int y){
		int roll = random.nextInt(values[x][y]/5);
		if(random.nextInt(100) <= 49) roll *= -1;
		prices[x][y] = values[x][y] + roll;
	}
		
	/**
	 * A null board clears every flag.
	 */
	private void findRareFish(Board board, int slot){
		for(int i = 0; i < 7; ++i){
			if(board == null) rareFish[i] = false;
			else rareFish[i] = board.hasMatch(GameStore.rareSpecies[i], slot);
		}
	}
	
	/**
	 * Only the first adult of a cell rolls its price and counts as a discovery in slotValues[8].
	 * If the cell matches a rare species, event 36+slot is queued unless done[11] is set. Event 46
	 * is queued once save bytes 5 to 11 are all non-zero.
	 */
	private void reveal(Tank tank){
		if(prices[tank.getStat(1)][tank.getStat(2)] == -1){
			rollPrice(tank.getStat(1), tank.getStat(2));
			++GameStore.slotValues[8];
			int slot = findSlot(tank);
			if(slot != -1){
				if(!GameScreen.done[11]){
					GameScreen.queueEvent(36 + slot);
				}
				GameStore.writeSaveByte(1, 5 + slot);
				++GameStore.slotValues[10];
				boolean done = true;
				for(int i = 0; i < 7; ++i){
					if(GameStore.readSaveByte(5 + i) == 0) done = false;
				}
				if(done){
					GameScreen.queueEvent(46);
				}
			}
		}
	}
	
	/**
	 * Sells at most one tank: the first live adult in the row whose roll out of 900 passes. The
	 * bound scales by (slot+2)/2, which is 1 for slots 0 and 1 and 2 for slots 2 and 3.
	 */
	public boolean trySale(int slot, Board board, int slotIndex){
		for(int i = 0; i < board.cards[slotIndex].length; ++i){
			Tank tank = board.cards[slotIndex][i];
			if(tank.isAlive() && tank.isAdult()){
				int g = prices[tank.getStat(1)][tank.getStat(2)];
				int e = values[tank.getStat(1)][tank.getStat(2)];
				// A price at least half below value passes with 31 of 900 rolls at slot 0, e.g.
				// value 70 and price 30. A smaller discount uses 10 times the factor. Once
				// done[26] is set and at most one sale has happened, prices under 50 take the
				// first path even when sick.
				if((GameScreen.done[26] && GameStore.slotValues[0] <= 1 && g < 50)||(g < e && !tank.isSick())){
					if((GameScreen.done[26] && GameStore.slotValues[0] <= 1 && g < 50)||(e - g >= (e >> 1))){
						lastRoll = random.nextInt(900);
						if(lastRoll <= 30*(((slot + 2)/2)) && (!tank.isSick() || ((lastRoll = random.nextInt(100)) <= 20))){
							sell(board, tank, i);
							return true;
						}
					}else{
						lastRoll = random.nextInt(900);
						if(lastRoll <= 10*(((slot + 2)/2)) && (!tank.isSick() || ((lastRoll = random.nextInt(100)) <= 20))){
							sell(board, tank, i);
							return true;
						}
					}
				}else if(g<2*e){
					if(g - e <= (e / 2) && !tank.isSick()){
						lastRoll = random.nextInt(900);
						if(lastRoll <= 4*(((slot + 2)/2)) && (!tank.isSick() || ((lastRoll = random.nextInt(100)) <= 20))){
							sell(board, tank, i);
							return true;
						}
					}else{
						lastRoll = random.nextInt(900);
						if(lastRoll <= 1*(((slot + 2)/2)) && (!tank.isSick() || ((lastRoll = random.nextInt(100)) <= 20))){
							sell(board, tank, i);
							return true;
						}
					}
				}
			}
		}
		return false;
	}
	
	void sell(Board board, Tank tank, int i){
		int g = prices[tank.getStat(1)][tank.getStat(2)];
		// The sale count is incremented before the average is computed, so the division never
		// divides by zero.
		++GameStore.slotValues[0]; //Track sales
		GameStore.slotValues[3] += g; //Track total for average
		if(g > GameStore.slotValues[9]){
			GameStore.slotValues[9] = g; //Track best sale ever
		}
		GameStore.slotValues[5] = GameStore.slotValues[3] / GameStore.slotValues[0];
		GameMidlet.instance.canvas.screen.spare--;
		g = g + GameStore.money;
		GameStore.money = g > 999999 ? 999999 : g;
		// The card is copied into the screen target before it is removed, so the copy holds the
		// sold tank's data.
		board.copyCard(GameMidlet.instance.canvas.screen.target, tank);
		board.removeCard(i, 2);
		if(GameScreen.done[26]){
			GameMidlet.instance.canvas.screen.showHint = true;
			GameMidlet.instance.canvas.screen.dirty |= 2;
			GameScreen.stage = 26;
		}
	}
	
	//Returns an event id, or -1 when nothing happens
	public int rollEvent(int count, Board board, int slotIndex){
		// The overall chance is out of 1500: 25 (about 1.7%) below 11, 15 below 20, otherwise 7.
		int total = 0;
		if(count < 11){
			total = 25;
		}else if(count < 20){
			total = 15;
		}else{
			total = 7;
		}
		if(random.nextInt(1500) >= total) return -1;
		// Probes up to three random positions. An empty slot gives 259, and tanks with a negative
		// seed are skipped.
		for(int i = 0; i < 3; ++i){
			int j = random.nextInt(18);
			Tank tank = board.cards[slotIndex][j];
			if(board.cardCounts[slotIndex] == 0){
				return 259;
			}else if(tank.seed >= 0){
				if(tank.isSick()){
					return 258;
				}else if(!tank.isAlive()){
					return 322;
				}else if(!tank.isAdult()){
					return 257;
				}else{
					int g = prices[tank.getStat(1)][tank.getStat(2)];
					int e = values[tank.getStat(1)][tank.getStat(2)];
					int count2 = GameScreen.hasUnlock(18) + GameScreen.hasUnlock(19) + GameScreen.hasUnlock(20) + GameScreen.hasUnlock(22)
							+ GameScreen.hasUnlock(21) + GameScreen.hasUnlock(23);
					int x, y;
					x = tank.getStat(1);
					y = tank.getStat(2);
					// True when either coordinate is not a multiple of 4; those adults return 257
					// with a 10% chance.
					if(x % 2 == 1 || y % 2 == 1 ||
							(x == 2  || x == 6 || x == 10 || x == 14 || x == 18) ||
							(y == 2  || y == 6 || y == 10 || y == 14 || y == 18) ){
						if(random.nextInt(100) < 10){
							return 257;
						}
					}
					
					// At or below value, ids 249 to 255 are chosen; 255 becomes likelier as
					// count2, the number of unlocks 18 to 23 owned, grows. Above value, 246 to 248
					// can appear. A price above value but within half of it picks nothing, and the
					// next probe runs.
					if(g <= e){
						if(e - g >= (e / 2)){
							if(random.nextInt(100) < 50){
								return 251 + random.nextInt(4);
							}else{
								return 249 + random.nextInt(2);
							}
						}else{
							if(random.nextInt(100) < 30){
								return 249 + random.nextInt(2);
							}else if(random.nextInt(4) < count2){
								return 255;
							}else{
								return 251 + random.nextInt(4);
							}
						}
					}else{
						if(g >= (e << 1)){
							if(random.nextInt(100) < 50){
								return 246 + random.nextInt(3);
							}else{
								return 251 + random.nextInt(4);
							}
						}else{
							if(g - e > (e >> 1)){
								if(random.nextInt(100) < 30){
									return 246 + random.nextInt(3);
								}else if(random.nextInt(4) > count2){
									return 256;
								}else{
									if(random.nextInt(100) < 50){
										return 251 + random.nextInt(4);
									}else{
										return 255;
									}
								}
							}
						}
					}
				}
			}
		}
		return -1;
	}
	
	/**
	 * Ages each live tank by bonus. With done[9], adults are set to 19. Every adult rerolls its
	 * price and counts as a discovery, even if its cell was already revealed.
	 */
	public void growUp(Tank [] tanks, int bonus){
		for(int i = 0; i < tanks.length; ++i){
			Tank tank = tanks[i];
			if(tank.isAlive()){
				tank.setStat(0, tank.getStat(0) + bonus);
				if(GameScreen.done[9] && tank.isAdult()){
					tank.setStat(0, 19);
				}
				if(tank.isAdult() && GameScreen.done[11]){
					GameScreen.busyUntil = GameStore.elapsedSeconds() + 3;
					GameScreen.queueEvent(11);
				}
				if(tank.isAdult()){
					++GameStore.slotValues[8];
					rollPrice(tank.getStat(1), tank.getStat(2));
				}
			}
		}
	}
	
	/**
	 * id 2 adds 6 to 15 to stat 6. id 3 ages tanks up to 40 by 2 to 6 and reveals new adults. id 4
	 * has a 26% chance to shift stat 1 or 2 by one within 0 to 20 and then reveal. Other ids
	 * change nothing.
	 */
	public void treat(Board board, int id, int slot){
		for(int i = 0; i < board.cards[slot].length; ++i){
			Tank tank = board.cards[slot][i];
			if(tank.isAlive()){
				switch(id){
					case 2:
						tank.setStat(6, tank.getStat(6) + 6 + random.nextInt(10));
					break;
					case 3:
						if(tank.getStat(0) <= 40){
							tank.setStat(0, tank.getStat(0) + 2 + random.nextInt(5));
							if(tank.isAdult()){
								reveal(tank);
							}
						}
					break;
					case 4:
						if(random.nextInt(100) <= 25){
							if(random.nextInt(100) < 50){ //x
								if(tank.getStat(1) != 20 && ((random.nextInt(100) < 50 || tank.getStat(1) == 0))){
									tank.setStat(1, tank.getStat(1) + 1);
								}else{
									tank.setStat(1, tank.getStat(1) - 1);
								}
							}else{
								if(tank.getStat(2) != 20 && ((random.nextInt(100) < 50 || tank.getStat(2) == 0))){
									tank.setStat(2, tank.getStat(2) + 1);
								}else{
									tank.setStat(2, tank.getStat(2) - 1);
								}
							}
							tank.setParts(tank.getStat(1), tank.getStat(2), tank.getStat(1), tank.getStat(2));
							reveal(tank);
						}
					break;
				}
			}
		}
	}
	
	public void hatchEggs(Board board, int id, int slot){
		int max = 0;
		// Three or four eggs, plus hasUnlock(14).
		int count = 3 + random.nextInt(2) + GameScreen.hasUnlock(14); //extra eggs
		for(byte i = 0; i < count; ++i){
			int x = -1;
			int y = -1;
			// id 6 places eggs on coordinates equal to 2 mod 4, id 7 on odd ones from 1 to 19, and
			// others on multiples of 4 up to 20. id 50 deals starter fish instead and returns on
			// the first pass.
			switch(id){
				case 6:
					x = 2 + 4 * random.nextInt(5);
					y = 2 + 4 * random.nextInt(5);
				break;
				case 7:
					x = 1 + 2 * random.nextInt(10);
					y = 1 + 2 * random.nextInt(10);
				break;
				case 50:
					addStarterFish(board, slot);
					return;
				default:
					x = 4 * random.nextInt(6);
					y = 4 * random.nextInt(6);
				break;
			}
			board.dealCard(slot, y, x, y, x, 1);
		}
	}
	
	/**
	 * Bits 16 to 23 of each packed entry are matched against stat 2 and bits 8 to 15 against stat
	 * 1; the first match wins.
	 */
	public static int findSlot(Tank tank){
		for(int i = 0; i < 7; ++i){
			int x = (int)(GameStore.rareSpecies[i] >> 16) & 0xFF;
			int y = (int)(GameStore.rareSpecies[i] >> 8) & 0xFF;
			if(x == tank.getStat(2) && y == tank.getStat(1)) return i;
		}
		return -1;
	}
}
