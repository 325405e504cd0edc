package online.rennoren.player.data.sync
